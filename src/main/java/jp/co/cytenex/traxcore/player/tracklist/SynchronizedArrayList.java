/*
 * A List that forwards every call to a wrapped list while holding this wrapper's monitor, so
 * single calls from different threads do not interleave. Work that needs several steps, or
 * iteration, can run inside doSynchronizedAction, which hands the wrapped list to the action under
 * the same lock.
 */
package jp.co.cytenex.traxcore.player.tracklist;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class SynchronizedArrayList<T> implements List<T> {

    public static interface SynchronizedAction<T> {
        public void run(List<T> list);
    }

    /**
     * Only calls made through this wrapper are guarded; code holding its own reference to this
     * list bypasses the lock.
     */
    private final List<T> mList;

    public SynchronizedArrayList(List<T> tracklist) {
        mList = tracklist;
    }

    @Override
    public synchronized void add(int index, T t) {
        mList.add(index, t);
    }

    @Override
    public synchronized boolean add(T t) {
        return mList.add(t);
    }

    @Override
    public synchronized boolean addAll(int index, Collection<? extends T> collection) {
        return mList.addAll(index, collection);
    }

    @Override
    public synchronized boolean addAll(Collection<? extends T> collection) {
        return mList.addAll(collection);
    }

    @Override
    public synchronized void clear() {
        mList.clear();
    }

    @Override
    public synchronized boolean contains(Object o) {
        return mList.contains(o);
    }

    @Override
    public synchronized boolean containsAll(Collection<?> collection) {
        return mList.containsAll(collection);
    }

    @Override
    public synchronized boolean equals(Object o) {
        return mList.equals(o);
    }

    @Override
    public synchronized T get(int index) {
        return mList.get(index);
    }

    @Override
    public synchronized int hashCode() {
        return mList.hashCode();
    }

    @Override
    public synchronized int indexOf(Object o) {
        return mList.indexOf(o);
    }

    @Override
    public synchronized boolean isEmpty() {
        return mList.isEmpty();
    }

    /**
     * Only creating the iterator is locked; traversal happens after the lock is released, so
     * iterate inside doSynchronizedAction when other threads may modify the list.
     */
    @Override
    public synchronized Iterator<T> iterator() {
        return mList.iterator();
    }

    @Override
    public synchronized int lastIndexOf(Object o) {
        return mList.lastIndexOf(o);
    }

    @Override
    public synchronized ListIterator<T> listIterator() {
        return mList.listIterator();
    }

    @Override
    public synchronized ListIterator<T> listIterator(int index) {
        return mList.listIterator(index);
    }

    @Override
    public synchronized T remove(int index) {
        return mList.remove(index);
    }

    @Override
    public synchronized boolean remove(Object o) {
        return mList.remove(o);
    }

    @Override
    public synchronized boolean removeAll(Collection<?> collection) {
        return mList.removeAll(collection);
    }

    @Override
    public synchronized boolean retainAll(Collection<?> collection) {
        return mList.retainAll(collection);
    }

    @Override
    public synchronized T set(int index, T t) {
        return mList.set(index, t);
    }

    @Override
    public synchronized int size() {
        return mList.size();
    }

    /**
     * Returns a view of the wrapped list, so later reads and writes through it are not locked.
     */
    @Override
    public synchronized List<T> subList(int start, int end) {
        return mList.subList(start, end);
    }

    @Override
    public synchronized Object[] toArray() {
        return mList.toArray();
    }

    /**
     * The method's own type parameter T hides the class's T, so the array type is independent of
     * the element type.
     */
    @Override
    public synchronized <T> T[] toArray(T[] array) {
        return mList.toArray(array);
    }

    /**
     * The action must not keep the list it receives beyond run, since any use after returning is
     * no longer under the lock.
     */
    public synchronized void doSynchronizedAction(SynchronizedAction<T> action) {
        action.run(mList);
    }
}
