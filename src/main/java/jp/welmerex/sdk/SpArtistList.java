/*
 * A List of SpArtist that forwards every List operation to an internal ArrayList. It adds the
 * metadata of one artist-list fetch: a name, a timestamp, a start and end period, and matched and
 * returned counts. The date setters copy the instant into Calendars owned by this object, while
 * the getters hand out those same instances. The counts are clamped at zero and are not tied to
 * size().
 */
package jp.welmerex.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * <p>アーティストを格納するリストの値オブジェクトです。</p>
 */
public class SpArtistList implements List<SpArtist> {
    /**
     * Backing store for all List methods; getArtistList, iterator and subList expose it directly,
     * so changes made through them show up here.
     */
    @NonNull private List<SpArtist> mArtists;
    @NonNull private String  mName;

    /**
     * Each Calendar field is null until set, and setting null clears it again.
     */
    @Nullable private Calendar  mDate;
    @Nullable private Calendar  mEndPeriod;
    @Nullable private Calendar  mStartPeriod;

    /**
     * Total artists in the requested period; per the getter's note it may exceed mReturnedCount.
     */
    private int mMatchtedCount;
    private int mReturnedCount;

    public SpArtistList() {
        // Starts with an ArrayList of initial capacity 0, which grows on the first add.
        this(0x0);

        return;
    }

    public SpArtistList(final int size) {
        super();

        mArtists = new ArrayList<SpArtist>(size);

        setName("");

        return;
    }

    public SpArtistList(@Nullable final Collection<? extends SpArtist> artists) {
        super();

        // Copies the element references into a fresh ArrayList, so later adds or removes on the
        // source collection are not seen; the SpArtist objects themselves are shared.
        mArtists = new ArrayList<SpArtist>(artists);

        setName("");

        return;
    }

    @Override
    public void add(int index, SpArtist object) {
        // Index rules and exceptions are those of ArrayList: index must lie in 0..size().
        mArtists.add(index, object);

        return;
    }

    @Override
    public boolean add(SpArtist object) {
        return mArtists.add(object);
    }

    @Override
    public boolean addAll(int index, Collection<? extends SpArtist> collection) {
        return mArtists.addAll(index, collection);
    }

    @Override
    public boolean addAll(Collection<? extends SpArtist> collection) {
        return mArtists.addAll(collection);
    }

    @Override
    public void clear() {
        mArtists.clear();

        return;
    }

    @Override
    public boolean contains(Object object) {
        return mArtists.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return mArtists.containsAll(collection);
    }

    @Override
    public SpArtist get(int index) {
        return mArtists.get(index);
    }

    @NonNull
    public List<SpArtist> getArtistList() {
        // Returns the internal list itself, not a copy.
        return mArtists;
    }

    /**
     * <p>指定期間の終了日時を取得します。</p>
     *
     * @return 指定期間の終了日時を返します。
     */
    @Nullable
    public Calendar getEndPeriod() {
        // The returned Calendar is the one this object holds, so mutating it changes the stored
        // end period.
        return mEndPeriod;
    }

    /**
     * <p>指定期間中のアーティスト数を取得します。</p>
     *
     * <p>{@link #getReturnedCount()}で取得できる値を超える可能性があります。</p>
     *
     * @return 指定期間中のアーティスト数を返します。
     */
    public int getMatchedCount() {
        return mMatchtedCount;
    }

    /**
     * <p>アーティスト一覧取得の取得名称を取得します。</p>
     *
     * @return 取得名称を返します。
     */
    @NonNull
    public String getName() {
        return mName;
    }

    /**
     * <p>実際に取得したアーティスト数を取得</p>
     *
     * @return 実際に取得したアーティスト数を返します。
     */
    public int getReturnedCount() {
        return mReturnedCount;
    }

    /**
     * <p>指定期間の開始日時を取得します。</p>
     *
     * @return 指定期間の開始日時を返します。
     */
    @Nullable
    public Calendar getStartPeriod() {
        return mStartPeriod;
    }

    /**
     * <p>取得日時を取得します。</p>
     *
     * @return 取得日時を返します。
     */
    @Nullable
    public Calendar getTimeStamp() {
        return mDate;
    }

    @Override
    public int indexOf(Object object) {
        return mArtists.indexOf(object);
    }

    @Override
    public boolean isEmpty() {
        return mArtists.isEmpty();
    }

    @Override
    @NonNull
    public Iterator<SpArtist> iterator() {
        // Fail-fast like ArrayList: changing this list during iteration other than through the
        // iterator throws ConcurrentModificationException.
        return mArtists.iterator();
    }

    @Override
    public int lastIndexOf(Object object) {
        return mArtists.lastIndexOf(object);
    }

    @Override
    @NonNull
    public ListIterator<SpArtist> listIterator() {
        return mArtists.listIterator();
    }

    @Override
    @NonNull
    public ListIterator<SpArtist> listIterator(int location) {
        return mArtists.listIterator(location);
    }

    @Override
    public SpArtist remove(int index) {
        return mArtists.remove(index);
    }

    @Override
    public boolean remove(Object object) {
        return mArtists.remove(object);
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        return mArtists.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return mArtists.retainAll(collection);
    }

    @Override
    public SpArtist set(int index, SpArtist object) {
        return mArtists.set(index, object);
    }

    /**
     * <p>指定期間の終了日時を設定します。</p>
     *
     * @param end 指定期間の終了日時
     */
    public void setEndPeriod(@Nullable final Calendar end) {
        if (end == null) {
            mEndPeriod = null;
        } else {
            if (mEndPeriod == null) {
                // The Calendar is created once and then reused. It uses the default time zone, and
                // only the instant is copied from end, not end's time zone.
                mEndPeriod = Calendar.getInstance();
            }

            mEndPeriod.setTimeInMillis(end.getTimeInMillis());
        }

        return;
    }

    /**
     * <p>指定期間の終了日時を設定します。</p>
     *
     * @param end 指定期間の終了日時
     */
    public void setEndPeriod(@Nullable final Date end) {
        if (end == null) {
            mEndPeriod = null;
        } else {
            if (mEndPeriod == null) {
                mEndPeriod = Calendar.getInstance();
            }

            // A Date holds only an instant, so this stores the same moment the Calendar overload
            // would.
            mEndPeriod.setTime(end);
        }

        return;
    }

    /**
     * <p>指定期間中のアーティスト数を設定します。</p>
     *
     * @param matched 指定期間中のアーティスト数
     */
    public void setMatchedCount(final int matched) {
        // Negative counts are stored as 0, so setMatchedCount(-3) leaves 0.
        mMatchtedCount = (matched < 0) ? 0 : matched;

        return;
    }

    /**
     * <p>アーティスト一覧取得の取得名称を設定します。</p>
     *
     * @param name 取得名称
     */
    public void setName(@Nullable final String name) {
        mName = (name == null) ? "" : name;

        return;
    }

    /**
     * <p>実際に取得したアーティスト数を設定します。</p>
     *
     * @param returned 実際に取得したアーティスト数
     */
    public void setReturnedCount(final int returned) {
        // Same clamping as the matched count: negatives become 0.
        mReturnedCount = (returned < 0) ? 0 : returned;

        return;
    }

    /**
     * <p>指定期間の開始日時を設定します。</p>
     *
     * @param start 指定期間の開始日時
     */
    public void setStartPeriod(@Nullable final Calendar start) {
        if (start == null) {
            mStartPeriod = null;
        } else {
            if (mStartPeriod == null) {
                mStartPeriod = Calendar.getInstance();
            }

            // Same rule as the end period: the owned Calendar is reused and only the instant is
            // copied.
            mStartPeriod.setTimeInMillis(start.getTimeInMillis());
        }

        return;
    }

    /**
     * <p>指定期間の開始日時を設定します。</p>
     *
     * @param start 指定期間の開始日時
     */
    public void setStartPeriod(@Nullable final Date start) {
        if (start == null) {
            mStartPeriod = null;
        } else {
            if (mStartPeriod == null) {
                mStartPeriod = Calendar.getInstance();
            }

            mStartPeriod.setTime(start);
        }

        return;
    }

    /**
     * <p>取得日時を設定します。</p>
     *
     * @param date 取得日時
     */
    public void setTimeStamp(@Nullable final Calendar date) {
        if (date == null) {
            mDate = null;
        } else {
            if (mDate == null) {
                mDate = Calendar.getInstance();
            }

            // The timestamp follows the period setters: the instant is copied into a Calendar this
            // object owns.
            mDate.setTimeInMillis(date.getTimeInMillis());
        }

        return;
    }

    /**
     * <p>取得日時を設定します。</p>
     *
     * @param date 取得日時
     */
    public void setTimeStamp(@Nullable final Date date) {
        if (date == null) {
            mDate = null;
        } else {
            if (mDate == null) {
                mDate = Calendar.getInstance();
            }

            mDate.setTime(date);
        }

        return;
    }

    @Override
    public int size() {
        return mArtists.size();
    }

    @Override
    @NonNull
    public List<SpArtist> subList(int start, int end) {
        // A view backed by the internal list; structural changes to this list afterwards make the
        // view unusable.
        return mArtists.subList(start, end);
    }

    @Override
    @NonNull
    public Object[] toArray() {
        return mArtists.toArray();
    }

    @Override
    @NonNull
    public <T> T[] toArray(T[] array) {
        // Follows ArrayList: the given array is filled if large enough, otherwise a new array of
        // the same type is returned.
        return mArtists.toArray(array);
    }
}
