package jp.co.cytenex.traxcore.storage;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * A FileObserver over a whole folder tree: one observer per folder, and folders created while
 * watching are watched too. onEvent gets the full path of the file, made of the folder path, "/"
 * and the name the system reports (a null name gives ".../null").
 */
public abstract class RecursiveFileObserver extends FileObserver {

    /**
     * Events that change the content of the tree.
     */
    public static final int CHANGES_ONLY = CREATE | DELETE | CLOSE_WRITE | MOVE_SELF
            | MOVED_FROM | MOVED_TO | DELETE_SELF;

    private final List<SingleFileObserver> mObservers = new ArrayList<SingleFileObserver>();
    private final String mPath;
    private final int mMask;
    private boolean mWatching = false;

    public RecursiveFileObserver(String path, int mask) {
        // The superclass observer on mPath is never started; all events come from the
        // SingleFileObservers.
        super(path, mask);
        mPath = path;
        mMask = mask;
    }

    @Override
    public synchronized void startWatching() {
        // A second start would add a second set of observers and report every event twice.
        if (mWatching) {
            return;
        }
        mWatching = true;
        watchTree(mPath);
    }

    @Override
    public synchronized void stopWatching() {
        mWatching = false;
        for (SingleFileObserver observer : mObservers) {
            observer.stopWatching();
        }
        mObservers.clear();
    }

    @Override
    public abstract void onEvent(int event, String path);

    /**
     * Watches the folder and every folder below it. Hidden folders (".thumbnails" and the like)
     * are watched as well.
     */
    private synchronized void watchTree(String rootPath) {
        if (!mWatching) {
            return;
        }
        // Walks the tree with an explicit stack rather than recursion, so a deep tree cannot
        // overflow the call stack.
        Stack<String> stack = new Stack<String>();
        stack.push(rootPath);

        while (!stack.isEmpty()) {
            String parent = stack.pop();
            // CREATE and MOVED_TO are always watched so that new folders are found; they reach
            // onEvent only if mMask asks for them.
            SingleFileObserver observer = new SingleFileObserver(parent, mMask | CREATE | MOVED_TO);
            observer.startWatching();
            mObservers.add(observer);

            File[] files = new File(parent).listFiles();
            // The list is null when the folder is unreadable or already gone. The folder stays
            // watched but is not descended into.
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (file.isDirectory() && !file.getName().equals(".") && !file.getName().equals("..")) {
                    stack.push(file.getPath());
                }
            }
        }
    }

    private class SingleFileObserver extends FileObserver {
        private final String mDirPath;

        SingleFileObserver(String path, int mask) {
            super(path, mask);
            mDirPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            String fullPath = mDirPath + "/" + path;

            // A folder created or moved in gets its own observers.
            if ((event & (CREATE | MOVED_TO)) != 0 && path != null && new File(fullPath).isDirectory()) {
                // watchTree is synchronized and checks mWatching, so a folder that arrives after
                // stopWatching is not watched.
                watchTree(fullPath);
            }

            // Only the events asked for are passed on.
            if ((event & mMask) != 0) {
                // Masking with ALL_EVENTS strips the extra flag bits the system sets beside the
                // event, such as the one marking a folder.
                RecursiveFileObserver.this.onEvent(event & ALL_EVENTS, fullPath);
            }
        }
    }
}
