/*
 * Keeps the player's ordered track list, the current track and a history stack, and decides which
 * track plays next or previous under the shuffle and repeat modes. Tracks come in through the add
 * overloads. A URI is matched by MediaUriMatcher and loaded as Media through a DAO, then turned
 * into Tracks by TrackFactory and handed to a TrackListManager as Addable jobs. The track that
 * should play first usually goes in through addImmediate and the rest are queued. Navigation moves
 * mCurrentTrack through setCurrentTrack, which verifies a track and removes it when the check
 * fails, and played tracks are pushed onto mHistory. notifyChanges follows list edits: it drops
 * the cached next/previous indexes, schedules a save and tells the listener.
 */
package jp.co.cytenex.traxcore.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.dao.AlbumMediaDao;
import jp.co.cytenex.traxcore.db.dao.ArtistMediaDao;
import jp.co.cytenex.traxcore.db.dao.ComposerMediaDao;
import jp.co.cytenex.traxcore.db.dao.GenreArtistDao;
import jp.co.cytenex.traxcore.db.dao.GenreMediaDao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.dao.PlaylistItemsDao;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.domain.PlaylistItem;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.player.tracklist.DuplicateTracksAddable;
import jp.co.cytenex.traxcore.player.tracklist.SynchronizedArrayList;
import jp.co.cytenex.traxcore.player.tracklist.TracklistAddable;
import jp.co.cytenex.traxcore.player.tracklist.WritableAsyncTrackList;
import jp.co.cytenex.traxcore.player.video.VideoTrack;

/**
 * mTrackList is a SynchronizedArrayList, and the insert helpers take the lock field. Navigation
 * state such as mCurrentTrack, mHistory and the cached indexes is held in plain fields that are
 * read and written without that lock.
 */
public class TrackList implements WritableAsyncTrackList {

    private final static Logger log = new Logger(TrackList.class.getSimpleName(), true);

    /**
     * The three repeat modes; the int in each constant is the numeric form that getRepeatState
     * maps back to a constant.
     */
    public enum RepeatType {

        DONT_REPEAT(0),
        REPEAT_CURRENT(1),
        REPEAT_ALL(2);

        int state;

        RepeatType(int state) {
            this.state = state;
        }

        /**
         * Linear scan over values(), so any int without a matching constant, for example 3, yields
         * null and callers must handle that.
         */
        public static RepeatType getRepeatState(int state) {
            try {
                for (RepeatType repeatState : RepeatType.values()) {
                    if (repeatState.get() == state) {
                        return repeatState;
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                log.e("Bad repeat state " + state);
            }
            return null;
        }

        public int get() {
            return state;
        }

        /**
         * Cycles DONT_REPEAT to REPEAT_CURRENT to REPEAT_ALL and back to DONT_REPEAT; the default
         * branch is not reached for the three declared constants.
         */
        public RepeatType next() {
            switch (this) {
                case DONT_REPEAT:
                    return REPEAT_CURRENT;
                case REPEAT_CURRENT:
                    return REPEAT_ALL;
                case REPEAT_ALL:
                    return DONT_REPEAT;
                default:
                    return DONT_REPEAT;
            }
        }
    }

    /**
     * Key passed to addExclusive in saveTrackList, so every save job is submitted under this one
     * id.
     */
    private static final int STORE_TRACKLIST_ID = 1;

    public interface RepeatChangeListener {
        void onRepeatChanged(RepeatType repeatType);
    }

    /**
     * Only stored by setLoaded and returned by isLoaded; nothing in this class branches on it.
     */
    private boolean mIsLoaded;

    /**
     * Callbacks fired from notifyChanges (list changed), setCurrentTrack (new current), both
     * remove methods (per removed index) and notifyAddingFailed.
     */
    public interface OnTracklistChangeListener {
        void onTrackListChange(SynchronizedArrayList<Track> trackList);

        void onCurrentTrackChange(Track currentTrack);

        void onRemoved(int position);

        void onAddingFailed();
    }

    /**
     * run receives the track count after each notifyChanges that is not suppressed; returning true
     * unregisters the callback, so it acts as a one-shot wait until enough tracks have loaded.
     */
    public interface LoadTrackCallback {
        boolean run(int trackSize);
    }

    /**
     * Playback order; the same instance is handed to TrackListManager in the constructor.
     */
    protected SynchronizedArrayList<Track> mTrackList;
    /**
     * Null until the first successful setCurrentTrack; several add paths test it for null to
     * decide whether a track must be added immediately so playback can begin.
     */
    protected Track mCurrentTrack;
    /**
     * Tracks in the order they were played; playCurrentTrack pushes the current track, so after
     * playback starts the top entry is the current track. Shuffle excludes history entries from
     * its picks, and previousTrack pops from here.
     */
    protected Stack<Track> mHistory = new Stack<>();
    private boolean mShuffle = false;
    /**
     * Source of the random shuffle indexes in getNextTrackIndex and getShuffledNextValidTrack.
     */
    private final Random mRandom = new Random();

    // Variable that defines if TrackList was cleared and background process should be stopped
    private boolean mClearFlag = false;

    // Field that defines if AddableQueue was set
    private boolean mIsAddableAtOnce = false;

    /**
     * Collects Addables while mIsAddableAtOnce is set; add(Uri[], boolean) drains it inside a
     * single manager job.
     */
    private List<TrackListManager.Addable> mAddableQueue;

    /**
     * Held around each single-track insert in the addTo, addFirst, addLast, addAfter and addBefore
     * helpers.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Applied to the player in playCurrentTrack and playPreparedTrack before playback.
     */
    private boolean mIsMute = false;
    protected RepeatType mRepeat = RepeatType.DONT_REPEAT;
    protected TrackListManager mManager;
    protected OnTracklistChangeListener mOnCurrentTrackChangeListener = null;
    /**
     * Cached result of getNextTrackIndex. It indexes mShuffleCandidates when shuffling, otherwise
     * mTrackList, and under REPEAT_CURRENT it holds the current position. nextTrack,
     * notifyChanges, setShuffle, setRepeat and clearTrackIndexes reset it to null.
     */
    private Integer mNextTrackIndex = null;
    /**
     * Cached result of getPreviousTrackIndex; it indexes mHistory when shuffling with more than
     * one history entry, otherwise mTrackList.
     */
    private Integer mPreviousTrackIndex = null;
    /**
     * Snapshot that getNextTrackIndex rebuilds: all tracks minus history, or all tracks again once
     * every track has been played.
     */
    private ArrayList<Track> mShuffleCandidates = null;
    /**
     * When set, addMediaToTrackList shuffles the loaded media and drops the requested current id,
     * and addUri passes it as the shuffle flag to addPlaylist.
     */
    private boolean mShuffleAll = false;
    /**
     * Set by remove(int[]) when the current track's slot is removed, so getUnshuffledNextTrack can
     * continue from that slot instead of failing; it is reset to 0 after one use.
     */
    private int mLastKnownPosition = 0;
    /**
     * These three flags steer only the AUDIO_MEDIA_ID case of addUri: isAddAll picks a
     * whole-library load, and the other two choose which DAO loader it uses.
     */
    private boolean isAddAll = false;
    private boolean isMDJOnly = false;
    private boolean isChakusong = false;
    /**
     * Set by cancelLoading and never reset in this class; once set, every queued save job skips
     * saving.
     */
    private boolean mCancelLoading = false;

    protected Context mContext;

    private LoadTrackCallback mLoadTrackListener;

    /**
     * Wraps a fresh ArrayList and shares it with the manager, so the manager and this class
     * operate on one list.
     */
    public TrackList(Context context) {
        mContext = context;
        mTrackList = new SynchronizedArrayList<>(new ArrayList<Track>());
        mManager = new TrackListManager(mTrackList);
    }

    /**
     * Delegates with a null item type.
     */
    @Deprecated
    public void add(Uri uri) {
        add(uri, null);
    }

    @Deprecated
    public void add(Uri uri, MediaStore.ItemType type) {
        try {
            addUri(uri, type);
        } finally {

            notifyChanges();
        }
    }

    @Deprecated
    public void add(Uri uri, MediaStore.ItemType type, boolean needClear) {
        if (needClear) {
            mCurrentTrack = null;
        }
        add(uri, type);
    }

    @Deprecated
    public void add(final String path) {
        mManager.add(new TrackListManager.Addable() {

            @Override
            public void add(List<Track> list) {
                try {
                    VideoTrack track = new VideoTrack();
                    track.fillByPath(mContext, path);
                    list.add(track);
                    setCurrentTrack(track);
                } catch (FileNotFoundException e) {
                    throw new InvalidParameterException("Video : " + path + " wasn't found");
                } finally {
                    notifyChanges();
                }
            }
        });
    }

    @Deprecated
    public void add(final Track track) {
        mManager.add(new TrackListManager.Addable() {

            @Override
            public void add(List<Track> list) {
                try {
                    list.add(track);
                } finally {
                    notifyChanges();
                }
            }
        });
    }

    /**
     * Two phases: an immediate job runs addImmediate and then a queued job runs addAsync. Both
     * receive this TrackList and ignore the list argument, so the addable edits through the
     * WritableAsyncTrackList methods.
     */
    public void add(final TracklistAddable tracklistAddable) {
        mManager.addImmediate(new TrackListManager.Addable() {
            @Override
            public void add(List<Track> list) {
                tracklistAddable.addImmediate(TrackList.this);
            }
        });

        mManager.add(new TrackListManager.Addable() {
            @Override
            public void add(List<Track> list) {
                tracklistAddable.addAsync(TrackList.this);
            }
        });
    }


    @Deprecated
    public void add(Uri[] uris) {
        add(uris, false);
    }


    @Deprecated
    public void add(Uri[] uris, boolean clear) {
        if (clear) {
            mCurrentTrack = null;
        }
        try {
            log.d("Uri lenght: " + uris.length);

            if (uris.length > 10) {
                setAddAllAddablesAtOnce(true);

                if (mAddableQueue != null && !mAddableQueue.isEmpty()) {
                    log.d("mAddableQueue pending: " + mAddableQueue.size());
                }

                // A new queue is built for every batch, and a queue still pending from an earlier
                // batch is only logged. The drain job below captures this batch's queue in a final
                // local, so a later batch that replaces the field does not change what it drains.
                mAddableQueue = Collections.synchronizedList(new ArrayList<TrackListManager.Addable>());
            }

            for (Uri uri : uris) {
                log.d("Uri : " + uri);
                addUri(uri, null);
            }

            if (isAddAllAddablesAtOnce()) {
                final List<TrackListManager.Addable> queue = mAddableQueue;
                TrackListManager.Addable addable = new TrackListManager.Addable() {
                    @Override
                    public void add(List<Track> list) {
                        try {
                            while (!queue.isEmpty()) {
                                TrackListManager.Addable addable = queue.remove(0);
                                log.d("Run addable from queue: ");
                                addable.add(list);
                            }
                        } finally {
                            notifyChanges();
                        }
                    }
                };

                mManager.add(addable);
                // Batching ends once the drain job is enqueued, so later single adds go straight
                // to the manager again.
                setAddAllAddablesAtOnce(false);
            }
        } finally {
            notifyChanges();
        }
    }

    @Deprecated
    private void addAlbums(MediaStore.ItemType type) {
        addMediaToTrackList(MediaDao.loadAll(mContext, type));
    }

    @Deprecated
    private void addUknownTrack(final Uri uri, final MediaStore.ItemType type) {
        TrackListManager.Addable addable = new TrackListManager.Addable() {

            @Override
            public void add(List<Track> list) {
                try {
                    Track unknownTrack = TrackFactory.getUnknownTrack(mContext, uri, type);
                    if (unknownTrack == null) {
                        log.e("Added media is not valid");
                        notifyAddingFailed();
                        return;
                    }
                    list.add(unknownTrack);

                    if (mCurrentTrack == null) {
                        setCurrentTrack(unknownTrack);
                    }
                } catch (Exception ex) {
                    log.e(Log.getStackTraceString(ex));
                }
            }
        };

        if (mCurrentTrack == null) {
            mManager.addImmediate(addable);
        } else {
            mManager.add(addable);
        }

    }

    @Deprecated
    private void addUnknownAlbum(final Long itemId, MediaStore.ItemType type) {
        List<Media> mediaList = AlbumMediaDao.loadUnknown(mContext, type,
                MediaDao.MediaProjection.PLAYBACK_PROJECTION);

        addMediaToTrackList(mediaList, itemId);
    }

    /**
     * Resolves a cached index without moving. Under REPEAT_CURRENT the index is ignored and the
     * current track is returned. An index past the end of its list, which happens when tracks were
     * removed after it was cached, yields null.
     */
    private Track getNextTrack(Integer nextTrackIndex) {
        if (mRepeat == RepeatType.REPEAT_CURRENT) {
            return mCurrentTrack;
        } else {
            if (mShuffle) {
                if (nextTrackIndex < mShuffleCandidates.size()) {
                    return mShuffleCandidates.get(nextTrackIndex);
                } else {
                    log.e("Next track index out of bounds - shuffle");
                    return null;
                }
            } else {
                if (nextTrackIndex < mTrackList.size()) {
                    return mTrackList.get(nextTrackIndex);
                } else {
                    log.e("Next track index out of bounds");
                    return null;
                }
            }
        }
    }

    /**
     * Peeks at the next track. The index is computed once and cached, so repeated calls in shuffle
     * mode return the same random pick until something clears the cache.
     */
    public Track getNextTrack() {

        if (mNextTrackIndex == null) {
            mNextTrackIndex = getNextTrackIndex();

            if (mNextTrackIndex == null) {
                return null;
            }
        }

        return getNextTrack(mNextTrackIndex);
    }

    /**
     * Returns a copy of the whole list, so callers can remove history entries without touching
     * mTrackList; it is protected so subclasses can narrow the set.
     */
    protected ArrayList<Track> getShuffleCandidates() {
        ArrayList<Track> adepts = new ArrayList<>();
        adepts.addAll(mTrackList);
        return adepts;
    }

    @Override
    public Track getTrack(int location) {
        return mTrackList.get(location);
    }

    /**
     * Returns the live list rather than a copy.
     */
    public List<Track> getTracks() {
        return mTrackList;
    }

    public RepeatType getRepeat() {
        return mRepeat;
    }

    /**
     * The cached index is dropped because REPEAT_CURRENT changes what the index means.
     */
    public void setRepeat(RepeatType repeatType) {
        mRepeat = repeatType;
        mNextTrackIndex = null;
    }

    /**
     * Returns -1 when there is no current track or it is no longer in the list, for example after
     * it was removed.
     */
    protected int getCurrentTrackPosition() {
        return mTrackList.indexOf(mCurrentTrack);
    }

    /**
     * Retries while the helper returns null, meaning the chosen track failed verification and was
     * removed; each such failure shrinks the list, so the loop ends. It returns false once the
     * list is empty.
     */
    protected boolean getShuffledNextTrack() {
        do {
            Boolean result = getShuffledNextValidTrack();

            if (result != null) {
                return result;
            }

        } while (!mTrackList.isEmpty());

        return false;
    }

    /**
     * Tri-state result: true means the current track changed, false means there is nothing to
     * play, and null asks the caller to retry. Candidates are all tracks minus history. Once every
     * track is in history, the history is reset. Only REPEAT_ALL then picks again from the full
     * list; a pick of 0 falls through to null, so the caller retries with an empty history.
     */
    protected Boolean getShuffledNextValidTrack() {
        ArrayList<Track> adepts = getShuffleCandidates();

        if (adepts == null) {
            return false;
        }

        adepts.removeAll(mHistory);

        if (adepts.isEmpty()) {
            adepts = getShuffleCandidates();
            mHistory.clear();

            if (mRepeat == RepeatType.REPEAT_ALL) {
                int position = -1;

                if (mNextTrackIndex != null) {
                    position = mNextTrackIndex;
                } else if (!adepts.isEmpty()) {
                    position = Math.abs(mRandom.nextInt() % adepts.size());
                }

                if (position > 0) {
                    if (setCurrentTrackAndStore(adepts.get(position))) {
                        return true;
                    }
                }
            } else {
                return false;
            }
        } else {
            // Truncate next index if playlist was changed
            if (mNextTrackIndex != null
                    && mNextTrackIndex >= adepts.size()) {
                // A cached index past the end of the list is dropped.
                mNextTrackIndex = null;
            }

            // A cached index is reused so the track that getNextTrack showed is the one that
            // plays. The random index is the absolute remainder: with 5 candidates and nextInt()
            // returning -13, -13 % 5 is -3, giving index 3.
            int position = mNextTrackIndex != null ? mNextTrackIndex : Math.abs(mRandom.nextInt() % adepts.size());

            if (setCurrentTrackAndStore(adepts.get(position))) {
                return true;
            }
        }

        return null;
    }

    /**
     * The Position box lets the helper move the index in place across retries. If the current
     * track has vanished, the method continues from mLastKnownPosition - 1, which the helper's
     * increment turns back into the removed slot. A stored 0 gives -1, which the helper maps to
     * index 0.
     */
    protected boolean getUnshuffledNextTrack() {
        int currentPosition = getCurrentTrackPosition();

        if (currentPosition < 0) {
            log.e("Current track wasn't found in tracklist. Cannot get next track");
            currentPosition = mLastKnownPosition - 1;
            mLastKnownPosition = 0;
        }

        Position pos = new Position(currentPosition);
        do {
            if (getUnshuffledNextValidTrack(pos)) {
                return true;
            }

        } while (!mTrackList.isEmpty() && pos.value < mTrackList.size());

        return false;
    }

    /**
     * Steps forward one slot, or to 0 from a negative start. Past the end the history is cleared,
     * and only REPEAT_ALL wraps to index 0. When the chosen track fails verification it is
     * removed, and the decrement makes the next increment land on the track that moved into its
     * slot. For example, with current 2 and the track at 3 failing, pos goes 3 to 2, then back to
     * 3, which is the former fourth track.
     */
    protected boolean getUnshuffledNextValidTrack(Position position) {

        log.d("Current track position " + position.value + " tracklist size:" + mTrackList.size());

        if (position.value < 0) {
            position.value = 0;
        } else {
            position.value++;
        }

        if (position.value >= mTrackList.size()) { // if current track was last
            mHistory.clear();

            if (RepeatType.REPEAT_ALL.equals(mRepeat)) {
                position.value = 0;

                if (setCurrentTrackAndStore(mTrackList.get(position.value)))
                    return true;
            } else { // do not return to the first track

                return false;
            }
        } else {
            if (setCurrentTrackAndStore(mTrackList.get(position.value))) {
                return true;
            }
        }

        position.value--;

        return false;
    }

    /**
     * Unlike the next-track path, a current track missing from the list gives false with no
     * fallback position.
     */
    protected boolean getUnshuffledPreviousTrack() {
        int currentPosition = getCurrentTrackPosition();

        if (currentPosition < 0) {
            log.e("Current track wasn't found in tracklist. Cannot get previous track");
            return false;
        }

        Position pos = new Position(currentPosition);
        do {
            if (getUnshuffledPreviousValidTrack(pos)) {
                return true;
            }

        } while (!mTrackList.isEmpty() && pos.value >= 0);

        return false;
    }

    /**
     * Mirror of the forward step; before the first track, only REPEAT_ALL wraps to the last index.
     */
    protected boolean getUnshuffledPreviousValidTrack(Position position) {
        if (position.value < 0) {
            position.value = 0;
        } else {
            position.value--;
        }

        if (position.value < 0) { // if current track was first
            if (RepeatType.REPEAT_ALL.equals(mRepeat)) {
                position.value = mTrackList.size() - 1;

                if (setCurrentTrackAndStore(mTrackList.get(position.value)))
                    return true;
            } else { // do not wrap around to the last track
                return false;
            }
        } else {
            if (setCurrentTrackAndStore(mTrackList.get(position.value))) {
                return true;
            }
        }

        position.value--;

        return false;
    }

    /**
     * Shuffle: true while unplayed candidates remain, otherwise only under REPEAT_ALL. Unshuffled:
     * true unless the current track is last; for example, with size 4 and position 3 only
     * REPEAT_ALL gives true. With no current track the position is -1, so a non-empty list reports
     * true.
     */
    public boolean hasNextTrack() {
        log.i("hasNextTrack");
        int currentPosition = -1;

        if (mShuffle) {

            ArrayList<Track> adepts = getShuffleCandidates();

            if (adepts == null) {
                return false;
            }

            adepts.removeAll(mHistory);

            if (adepts.isEmpty()) {
                return mRepeat == RepeatType.REPEAT_ALL;
            } else {
                return true;
            }

        } else {
            currentPosition = getCurrentTrackPosition();

            if (currentPosition + 1 >= mTrackList.size()) {
                return mRepeat == RepeatType.REPEAT_ALL;
            } else {
                return true;
            }
        }
    }

    /**
     * The flag makes any notifyChanges reached during the manager clear skip saving and callbacks,
     * and it also stops the playlist page loader between pages. The track id counter restarts.
     * mCurrentTrack is not reset here. A single notifyChanges runs after the flag is lowered.
     */
    public void clear() {
        log.d("clear");
        mClearFlag = true;
        mManager.clear();
        mHistory.clear();
        clearTrackIndexes();
        // Clear id counter
        TrackFactory.resetTrackId();
        mClearFlag = false;
        log.d("cleared, notify...");
        notifyChanges();
    }

    /**
     * Also true when tracks exist but none has been made current.
     */
    public boolean isEmpty() {
        return mTrackList.isEmpty() || mCurrentTrack == null;
    }

    public boolean nextTrack() {
        return nextTrack(true);
    }

    /**
     * An automatic advance (manualSwitch false) under REPEAT_CURRENT returns true without changing
     * the current track, so the same track replays; a manual skip moves on normally. The finally
     * block drops the cached indexes whatever the outcome.
     */
    public boolean nextTrack(boolean manualSwitch) {

        try {
            if (mTrackList.isEmpty()) {
                return false;
            }

            log.i("nextTrack");

            if (!manualSwitch && mRepeat == RepeatType.REPEAT_CURRENT)
                return true;

            if (mShuffle) {
                return getShuffledNextTrack();
            } else {
                return getUnshuffledNextTrack();
            }
        } finally {

            // Clear all saved indexes
            mNextTrackIndex = null;
            mPreviousTrackIndex = null;
        }
    }

    /**
     * The top of history is the current track, pushed when it was played, so the first pop
     * discards it and the second pop is the previous track. For example, with history [A, B, C]
     * and C playing, B becomes current, and playCurrentTrack pushes B again. If only the current
     * track was in history, the list order is used. If the history track fails verification, the
     * method recurses further back.
     */
    public boolean previousTrack() {
        // Clear all saved indexes
        mNextTrackIndex = null;
        mPreviousTrackIndex = null;

        if (mHistory.isEmpty()) {
            return false;
        }

        // previous track
        mHistory.pop();

        if (mHistory.isEmpty()) {
            if (getUnshuffledPreviousTrack())
                return true;
            else
                return false;
        } else {
            if (setCurrentTrackAndStore(mHistory.pop())) {
                return true;
            } else {
                return previousTrack();
            }
        }
    }

    /**
     * Peeks at the previous track without moving, caching its index like getNextTrack does.
     */
    public Track getPreviousTrack() {
        // Truncate previous index if playlist was changed
        if (mPreviousTrackIndex != null
                && mHistory.size() > 1
                && mPreviousTrackIndex >= mHistory.size()) {
            mPreviousTrackIndex = null;
        }

        if (mPreviousTrackIndex == null) {
            mPreviousTrackIndex = getPreviousTrackIndex();

            if (mPreviousTrackIndex == null) {
                return null;
            }
        }

        return getPreviousTrack(mPreviousTrackIndex);
    }

    /**
     * This precomputes the index that getNextTrack(Integer) will use. In shuffle mode it also
     * rebuilds mShuffleCandidates, the list that the index refers to.
     */
    public Integer getNextTrackIndex() {
        if (!hasNextTrack())
            return null;

        log.i("nextTrack");

        Integer nextTrack = null;
        // Under REPEAT_CURRENT the next index is the current position, or -1 when the current
        // track is not in the list.
        if (mRepeat == RepeatType.REPEAT_CURRENT) {
            nextTrack = mTrackList.indexOf(mCurrentTrack);
        } else {
            if (mShuffle) {
                mShuffleCandidates = getShuffleCandidates();

                log.d("play at first loop");
                if (mShuffleCandidates == null) {
                    return null;
                }

                // Seeds history with the current track so it is not picked as its own successor.
                if (mHistory.isEmpty()) {
                    addToHistory(mCurrentTrack);
                }

                mShuffleCandidates.removeAll(mHistory);

                // All candidates already played. For example, a one-track list with empty history
                // reaches this point after the current track was seeded. Only REPEAT_ALL then
                // gives an index; otherwise null is returned.
                if (mShuffleCandidates.isEmpty()) {
                    log.d("all tracks was already played");
                    mShuffleCandidates = getShuffleCandidates();

                    mHistory.clear();

                    if (mRepeat == RepeatType.REPEAT_ALL) {
                        if (!mShuffleCandidates.isEmpty()) {
                            nextTrack = Math.abs(mRandom.nextInt() % mShuffleCandidates.size());
                        }
                    }
                } else {
                    nextTrack = Math.abs(mRandom.nextInt() % mShuffleCandidates.size());
                }

            } else {
                // Current position plus one, so no current track (-1) gives 0 and a position past
                // the end gives null.
                nextTrack = getCurrentTrackPosition() + 1;

                if (nextTrack >= mTrackList.size()) {
                    nextTrack = null;
                }
            }
        }

        return nextTrack;
    }

    /**
     * In shuffle with at least two history entries, the previous track is the second entry from
     * the top of mHistory; with 4 entries that is index 2. Otherwise it is the current position
     * minus one in mTrackList, and null at the first track.
     */
    private Integer getPreviousTrackIndex() {

        if (mHistory.isEmpty())
            return null;

        mPreviousTrackIndex = mHistory.size() - 1;

        Integer previousTrack;

        if (isShuffle() && mPreviousTrackIndex != 0) {
            previousTrack = mPreviousTrackIndex = mHistory.size() - 2;
        } else {
            mPreviousTrackIndex = getCurrentTrackPosition() - 1;

            if (mPreviousTrackIndex < 0) {
                mPreviousTrackIndex = null;
            }

            previousTrack = mPreviousTrackIndex;
        }

        return previousTrack;
    }

    /**
     * Reads from the same list the index was computed against: mHistory for shuffle with more than
     * one entry, otherwise mTrackList.
     */
    private Track getPreviousTrack(Integer prevTrackIndex) {

        Track previousTrack;

        if (isShuffle() && mHistory.size() > 1) {
            previousTrack = mHistory.get(prevTrackIndex);
        } else {
            previousTrack = mTrackList.get(prevTrackIndex);
        }

        return previousTrack;
    }


    /**
     * Sorts ascending, which reorders the caller's array, then removes from the highest index down
     * so earlier removals do not shift indexes still pending; {1, 4} removes 4 and then 1. When
     * the current track's slot is removed its index is kept in mLastKnownPosition, and the
     * listener gets each original index.
     */
    public void remove(int[] selectedItems) {

        int position = getCurrentTrackPosition();
        Arrays.sort(selectedItems);

        for (int i = 0; i < selectedItems.length; i++) {
            int track = selectedItems[selectedItems.length - i - 1];

            mTrackList.remove(track);

            if (track == position)
                mLastKnownPosition = track;

            if (mOnCurrentTrackChangeListener != null) {
                mOnCurrentTrackChangeListener.onRemoved(track);
            }
        }

        notifyChanges();
    }

    /**
     * Used when a track fails verification in setCurrentTrack. The listener gets the index from
     * before removal, and a save is scheduled, but notifyChanges is not called.
     */
    private void remove(Track track) {
        int position = mTrackList.indexOf(track);

        mTrackList.remove(track);

        if (mOnCurrentTrackChangeListener != null) {
            mOnCurrentTrackChangeListener.onRemoved(position);
        }

        saveTrackList();
    }

    /**
     * Null tracks are ignored. The insert runs under the lock and does not call notifyChanges, so
     * the caller must notify.
     */
    @Override
    public void addTo(Track track, int position) {
        if (track == null) {
            return;
        }

        lock.lock();
        try {
            mTrackList.add(position, track);

        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs the action through the list's own synchronized mechanism.
     */
    public void doSynchronizedAction(SynchronizedArrayList.SynchronizedAction<Track> synchronizedAction) {
        mTrackList.doSynchronizedAction(synchronizedAction);
    }

    @Override
    public void addFirst(Track track) {
        if (track == null) {
            return;
        }

        lock.lock();
        try {
            mTrackList.add(0, track);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void addLast(Track track) {
        if (track == null) {
            return;
        }

        lock.lock();
        try {
            mTrackList.add(track);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Moves the track within list
     * @param from current index of the track
     * @param to index the track is moved to
     */
    public void move(int from, int to) {

        // to is applied to the list after removal: move(0, 2) on [A, B, C, D] gives [B, C, A, D].
        // notifyChanges runs even if an index is out of range.
        try {
            Track track = mTrackList.remove(from);

            mTrackList.add(to, track);
        } finally {

            // Notify changes
            notifyChanges();
        }
    }

    /**
     * Runs as an exclusive manager job under STORE_TRACKLIST_ID. After saving through
     * TrackListModel it sends a local TRACK_LIST_SAVED broadcast; once cancelLoading has been
     * called it only logs.
     */
    private void saveTrackList() {
        // Save tracklist asynchronously
        mManager.addExclusive(new TrackListManager.Addable() {
            @Override
            public void add(List<Track> list) {
                if (!isLoadingCanceled()) {
                    new TrackListModel(mContext).saveTrackList(TrackList.this);

                    Intent intent = new Intent("jp.co.cytenex.traxcore.player.PlaybackService.TRACK_LIST_SAVED");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                } else {
                    log.w("Loading was canceled!");
                }
            }
        }, STORE_TRACKLIST_ID);
    }

    /**
     * Under REPEAT_CURRENT, pushing the same track as the top entry again is skipped, so replays
     * do not fill the history; in other modes every play is pushed.
     */
    public void addToHistory(Track track) {
        if (mRepeat == RepeatType.REPEAT_CURRENT
                && !mHistory.isEmpty()
                && mHistory.peek().equals(track)) {
            return;
        }

        mHistory.push(track);
    }

    /**
     * Plays again without a history push and without reapplying mute.
     */
    public void replayCurrentTrack(Player player) {
        mCurrentTrack.play(mContext, player);
    }

    /**
     * Pushes onto history before playback so previousTrack sees the current track on top; mute is
     * applied only for a non-null player, but play gets the player either way.
     */
    public void playCurrentTrack(Player player) {
        addToHistory(mCurrentTrack);

        if (player != null) {
            player.setMuteVolume(mIsMute);
        }

        mCurrentTrack.play(mContext, player);
    }

    /**
     * Accepts only the current track, compared by id, and returns the player that track prepared
     * with mute applied.
     */
    public Player playPreparedTrack(Track track) {
        if (track.getId() == mCurrentTrack.getId()) {
            addToHistory(track);
            Player player = track.playPrepared(mContext);
            player.setMuteVolume(mIsMute);
            return player;
        }

        throw  new IllegalArgumentException("ID does not match current track");
    }

    /**
     * Per-page helper for addPlaylist. found carries over between pages, so the search for the
     * current id stops once it has been seen. Items before the current one go into preCurrent in
     * reverse, and postCurrent starts at the current item. A page without the current id goes
     * entirely into preCurrent. A shuffled page, shuffled in place, skips the split. If the
     * current item and everything after it are invalid, adding-failed is reported and the page is
     * not added.
     */
    private boolean addMediaToTrackListSkipCurrentFrom(List<Track> list,
                                                       List<Media> mediaList,
                                                       Long currentItemId,
                                                       boolean found,
                                                       boolean shuffle,
                                                       int position) {
        if (shuffle) {
            log.d("Shuffle All");
            Collections.shuffle(mediaList);
        }

        try {
            List<Media> preCurrent = new ArrayList<Media>();
            List<Media> postCurrent = new ArrayList<Media>(mediaList);
            // Check if currentId is not null
            if (!found && !shuffle && currentItemId != null) {
                // Find current track and split tracks to prev and post current
                while (!postCurrent.isEmpty()) {
                    if (currentItemId.equals(postCurrent.get(0).getItemUriIdentifier())) {
                        if (TrackFactory.getFirstValidTrack(mContext, postCurrent, 0) != null) {
                            found = true;
                            break;
                        } else {
                            log.e("No valid tracks to add (currentId not null)");
                            notifyAddingFailed();
                            return found;
                        }
                    }

                    preCurrent.add(0, postCurrent.remove(0));
                }

            }

            if (!shuffle) {
                // preCurrent is reversed and each item is inserted at the same position, which
                // restores page order there. For example, a first page of 3 items without the
                // current track is inserted at 0, pushing the current track to 3; a second page
                // then starts at position 3, before it.
                addMediaSyncFrom(list, preCurrent, postCurrent, position);
            } else {
                // Shuffle rest of tracks
                addMediaSyncShuffle(list, postCurrent, currentItemId);
            }
        } finally {

            notifyChanges();
        }

        return found;
    }

    @Deprecated
    private boolean addMediaToTrackListSkipCurrent(List<Track> list,
                                                   List<Media> mediaList,
                                                   Long currentItemId,
                                                   boolean found,
                                                   boolean shuffle) {
        if (shuffle) {
            log.d("Shuffle All");
            Collections.shuffle(mediaList);
        }

        try {
            List<Media> preCurrent = new ArrayList<Media>();
            List<Media> postCurrent = new ArrayList<Media>(mediaList);
            // Check if currentId is not null
            if (!found && !shuffle && currentItemId != null) {
                // Find current track and split tracks to prev and post current
                while (!postCurrent.isEmpty()) {
                    if (currentItemId.equals(postCurrent.get(0).getItemUriIdentifier())) {
                        if (TrackFactory.getFirstValidTrack(mContext, postCurrent, 0) != null) {
                            found = true;
                            break;
                        } else {
                            log.e("No valid tracks to add (currentId not null)");
                            notifyAddingFailed();
                            return found;
                        }
                    }

                    preCurrent.add(0, postCurrent.remove(0));
                }

            }

            if (!shuffle) {
                addMediaSync(list, preCurrent, postCurrent);
            } else {
                // Shuffle rest of tracks
                addMediaSyncShuffle(list, postCurrent, currentItemId);
            }
        } finally {

            notifyChanges();
        }

        return found;
    }

    /**
     * Null tracks from TrackFactory are skipped inside addTo and addAfter; postCurrent is appended
     * at the end.
     */
    protected void addMediaSyncFrom(List<Track> list, List<Media> preCurrent, List<Media> postCurrent, int position) {
        for (Media media : preCurrent) {
            addTo(list, position, TrackFactory.getTrack(mContext, media));
        }

        for (Media media : postCurrent) {
            addAfter(list, TrackFactory.getTrack(mContext, media));
        }

        notifyChanges();
    }

    @Deprecated
    protected void addMediaSync(List<Track> list, List<Media> preCurrent, List<Media> postCurrent) {
        // Add prev tracks
        for (Media media : preCurrent) {
            addBefore(list, TrackFactory.getTrack(mContext, media));
        }
        // Add rest of tracks
        for (Media media : postCurrent) {
            addAfter(list, TrackFactory.getTrack(mContext, media));
        }

        notifyChanges();
    }

    @Deprecated
    protected void addMediaSyncShuffle(List<Track> list, List<Media> postCurrent, Long currentItemId) {
        // Insert tracks at random positions after the first one
        Random random = new Random(System.currentTimeMillis());

        for (Media media : postCurrent) {
            if (currentItemId != null && currentItemId.equals(media.getItemUriIdentifier())) {
                continue;
            }

            Track track = TrackFactory.getTrack(mContext, media);

            if (list.size() > 2) {
                addTo(list, random.nextInt(list.size() - 1) + 1, track);
            } else {
                addAfter(list, track);
            }
        }
    }

    /**
     * Wraps addMediaSyncFrom in an Addable and routes it to the batch queue while batching,
     * otherwise to the manager.
     */
    protected void addMediaSyncTo(final List<Media> preCurrent, final List<Media> postCurrent, final int fromPos) {
        TrackListManager.Addable addable = new TrackListManager.Addable() {

            @Override
            public void add(List<Track> list) {
                addMediaSyncFrom(list, preCurrent, postCurrent, fromPos);
            }
        };

        if (isAddAllAddablesAtOnce()) {
            log.d("Add addable to queue");
            mAddableQueue.add(addable);
        } else {
            log.d("Add addable to manager");
            mManager.add(addable);
        }

    }


    @Deprecated
    protected void addMediaAsync(final List<Media> preCurrent, final List<Media> postCurrent) {

        TrackListManager.Addable addable = new TrackListManager.Addable() {

            @Override
            public void add(List<Track> list) {
                addMediaSync(list, preCurrent, postCurrent);
            }
        };

        if (isAddAllAddablesAtOnce()) {
            log.d("Add addable to queue");
            mAddableQueue.add(addable);
        } else {
            log.d("Add addable to manager");
            mManager.add(addable);
        }
    }

    @Deprecated
    private void addMediaToTrackList(List<Media> mediaList) {
        if (mediaList.isEmpty()) {
            return;
        }

        addMediaToTrackList(mediaList, mediaList.get(0).getId());
    }

    @Deprecated
    private void addMediaToTrackList(List<Media> mediaList, Long currentItemId) {

        if (mShuffleAll) {
            log.d("Shuffle All");
            Collections.shuffle(mediaList);
            currentItemId = null;
        }

        try {
            List<Media> preCurrent = new ArrayList<Media>();
            List<Media> postCurrent = new ArrayList<Media>(mediaList);
            // Check if currentId is not null
            if (currentItemId != null) {
                // Find current track and split tracks to prev and post current
                while (!postCurrent.isEmpty()) {
                    if (currentItemId.equals(postCurrent.get(0).getItemUriIdentifier())) {

                        Track currentTrack = TrackFactory.getFirstValidTrack(mContext, postCurrent, 0);

                        if (currentTrack != null) {
                            // Added immediately so the current track is in the list before the
                            // queued remainder loads.
                            mManager.addImmediate(currentTrack);
                            setCurrentTrack(currentTrack);
                        } else {
                            log.e("No valid tracks to add (currentId not null)");
                            notifyAddingFailed();
                            return;
                        }
                        break;
                    }

                    preCurrent.add(0, postCurrent.remove(0));
                }

            }

            if (mCurrentTrack == null) {
                Track currentTrack = TrackFactory.getFirstValidTrack(mContext, mediaList, 0);

                if (currentTrack == null) {
                    log.e("No valid tracks to add (currentId is null)");
                    notifyAddingFailed();
                    return;
                }

                mManager.addImmediate(currentTrack);
                setCurrentTrack(currentTrack);
                preCurrent.clear();
            } else {
                mediaList = postCurrent;
            }

            addMediaAsync(preCurrent, mediaList);

        } finally {
            notifyChanges();
        }
    }

    @Deprecated
    private void addMedia(MediaStore.ItemType type) {
        addMediaToTrackList(MediaDao.loadAll(mContext, type));
    }

    @Deprecated
    private void addGenres() {
        addMediaToTrackList(MediaDao.loadAll(mContext, MediaStore.ItemType.MUSIC));
    }

    @Deprecated
    private void addArtists() {
        addMediaToTrackList(MediaDao.loadAll(mContext, MediaStore.ItemType.MUSIC));
    }

    @Deprecated
    private void addComposers() {
        addMediaToTrackList(MediaDao.loadAll(mContext, MediaStore.ItemType.MUSIC));
    }

    @Deprecated
    private void addAlbum(final long albumId, Long currentId) {
        log.i("addAlbum");

        List<Media> mediaList = AlbumMediaDao.load(mContext, albumId,
                MediaDao.MediaProjection.PLAYBACK_PROJECTION);

        addMediaToTrackList(mediaList, currentId);
    }

    @Deprecated
    private void addArtistAlbums(long artistId) {
        addMediaToTrackList(ArtistMediaDao.loadMedia(mContext, artistId));
    }

    @Deprecated
    private void addGenreArtists(long genreId) {
        addMediaToTrackList(GenreMediaDao.loadMedia(mContext, genreId));
    }

    @Deprecated
    private void addComposerAlbums(long composerId) {
        addMediaToTrackList(ComposerMediaDao.loadMedia(mContext, composerId));
    }

    @Deprecated
    private void addComposerMedia(long composerId, Long currentItemId) {
        addMediaToTrackList(ComposerMediaDao.loadMedia(mContext, composerId), currentItemId);
    }

    @Deprecated
    private void addGenreArtistAlbums(long genreId, long artistId) {
        addMediaToTrackList(GenreArtistDao.loadMedia(mContext, genreId, artistId));
    }

    @Deprecated
    private void addGenreArtistAlbumMedia(long genreId, long artistId, long albumId, Long currentItemId) {
        addMediaToTrackList(GenreArtistDao.loadAlbumMedia(mContext, genreId, artistId, albumId), currentItemId);
    }

    @Deprecated
    private void addGenreMedia(long genreId, Long currentItemId) {
        addMediaToTrackList(GenreMediaDao.loadMedia(mContext, genreId), currentItemId);
    }

    @Deprecated
    private void addGenreArtistMedia(long genreId, long artistId, Long currentItemId) {
        addMediaToTrackList(GenreArtistDao.loadMedia(mContext, genreId, artistId), currentItemId);
    }

    @Deprecated
    private void addArtistMedia(long artistId) {
        addMediaToTrackList(ArtistMediaDao.loadMedia(mContext, artistId), null);
    }

    @Deprecated
    private void addArtistMedia(long artistId, long mediaId) {
        addMediaToTrackList(ArtistMediaDao.loadMedia(mContext, artistId), mediaId);
    }

    @Deprecated
    private void addMedia(Uri uri) {
        log.d("addMedia(Uri) " + uri.toString());
        TrackListManager.Addable addable = new TrackListManager.Addable() {

            @Override
            public void add(List<Track> list) {
                Media media = MediaDao.load(mContext, uri);
                try {

                    if (media == null) {
                        throw new IllegalArgumentException("No media with uri " + uri + " was found");
                    }

                    Track track = TrackFactory.getTrack(mContext, media);
                    if (track == null) {
                        log.e("Added media is not valid");
                        notifyAddingFailed();
                        return;
                    }
                    list.add(track);

                    if (mCurrentTrack == null) {
                        setCurrentTrack(track);
                    }
                } catch (Exception ex) {
                    log.e(Log.getStackTraceString(ex));
                }
            }
        };

        if (mCurrentTrack == null) {
            mManager.addImmediate(addable);
        } else if (isAddAllAddablesAtOnce()) {
            log.d("Add addable to queue (addMedia(Uri))");
            mAddableQueue.add(addable);
        } else {
            log.d("Add addable to manager (addMedia(Uri))");
            mManager.add(addable);
        }

    }

    @Deprecated
    private boolean isAddAllAddablesAtOnce() {
        return mIsAddableAtOnce;
    }

    @Deprecated
    private void setAddAllAddablesAtOnce(boolean addAtOnce) {
        log.d("setAddAllAddablesAtOnce: " + addAtOnce);
        mIsAddableAtOnce = addAtOnce;
    }

    @Deprecated
    private void addPlaylists() {
        PlaylistItemsDao dao = new PlaylistItemsDao();
        while (true) {
            List<Media> mediaList = dao.loadMediaEntity(mContext,
                    PlaylistItemsDao.PlaylistItemsProjection.PLAYBACK_PROJECTION);
            int size = mediaList.size();

            addMediaToTrackList(mediaList, null);

            if (size < dao.getLimitSize()) {
                break;
            } else {
                dao.nextPage();
            }
        }
    }

    @Deprecated
    private void addPlaylist(final long playlistId, Long currentItemId, final boolean shuffle) {

        final Track currentTrack;
        final Long currentItemIdFinal;

        if (mCurrentTrack != null && currentItemId == null) {
            // Current playlist && empty id
            currentTrack = null;
            currentItemIdFinal = currentItemId;
        } else {
            PlaylistItem playlistItem;

            if (shuffle) { // If shuffle load random item instead of select position from UI
                playlistItem = PlaylistItemsDao.loadRandomMedia(mContext, playlistId);

                if (playlistItem == null) {
                    return;
                }

                currentTrack = TrackFactory.getTrack(mContext, playlistItem);
                currentItemIdFinal = playlistItem.getItemUriIdentifier();
            } else if (currentItemId != null) {
                long startTime = System.currentTimeMillis();
                playlistItem = PlaylistItemsDao.loadItem(mContext, playlistId, currentItemId);
                long time = System.currentTimeMillis() - startTime;
                log.d("loadItem (" + time + " ms)");

                currentTrack = TrackFactory.getTrack(mContext, playlistItem);
                currentItemIdFinal = currentItemId;
            } else {
                playlistItem = PlaylistItemsDao.loadFirstMedia(mContext, playlistId);

                if (playlistItem == null) {
                    return;
                }

                currentTrack = TrackFactory.getTrack(mContext, playlistItem);
                currentItemIdFinal = playlistItem.getItemUriIdentifier();
            }
        }

        if (currentTrack != null) {
            mManager.addImmediate(currentTrack);
            setCurrentTrack(currentTrack);
        }

        mManager.add(new TrackListManager.Addable() {
            @Override
            public void add(List<Track> list) {
                List<Media> mediaList = null;
                PlaylistItemsDao dao = new PlaylistItemsDao();

                // Save position in tracklist
                int position = 0;
                boolean currentFound = false;

                while (true) {
                    if (mediaList != null) {
                        mediaList.clear();
                    }

                    long startTime = System.currentTimeMillis();
                    mediaList = dao.loadMediaEntity(mContext, playlistId,
                            PlaylistItemsDao.PlaylistItemsProjection.PLAYBACK_PROJECTION);

                    // A null page ends the load.
                    if (mediaList == null) {
                        break;
                    }

                    long time = System.currentTimeMillis() - startTime;
                    log.d("load mediaList (" + time + " ms)" + mediaList.size());

                    currentFound = addMediaToTrackListSkipCurrentFrom(list,
                            mediaList, currentItemIdFinal, currentFound, shuffle, position);

                    // The clear flag lets clear() stop a long load between pages.
                    if (isClearFlag() || mediaList.size() < dao.getLimitSize()) {
                        break;
                    } else {
                        // The next page's items before the current track are inserted after all
                        // earlier pages.
                        position += mediaList.size();
                        dao.nextPage();
                    }
                }
            }
        });

    }

    @Deprecated
    private void addUri(Uri uri, MediaStore.ItemType type) {
        clearTrackIndexes();

        if (uri.getScheme().equals("file")) {
            addUknownTrack(uri, type);
            return;
        }

        log.d("Uri: " + uri);
        log.d("Type: " + type);
        log.d("Add all: " + isAddAll());

        Long currentId;
        switch (MediaUriMatcher.getCode(uri)) {
            case AUDIO_MEDIA:
                addMedia(type);
                break;

            case AUDIO_MEDIA_ID:
                // A one-shot whole-library load, with the flags choosing the DAO loader and the
                // URI's id as the current id; isAddAll is reset afterwards whether or not media
                // was loaded.
                if (isAddAll()) {
                    List<Media> mediaList = null;

                    if (isMDJOnly()) {
                        mediaList = MediaDao.loadAllMDJ(mContext, type);
                    } else if (isChakuSong()) {
                        mediaList = MediaDao.loadAllMediaChaku(mContext, type);
                    } else {
                        mediaList = MediaDao.loadAll(mContext, type);
                    }

                    if (mediaList != null)
                        addMediaToTrackList(mediaList, Long.parseLong(uri.getPathSegments().get(2)));

                    setAddAll(false);

                } else {
                    addMedia(uri);
                }

                break;

            case AUDIO_ARTISTS:
                addArtists();
                break;

            case AUDIO_ARTISTS_ID_ALBUMS:
                currentId = Long.parseLong(uri.getPathSegments().get(2));
                addArtistAlbums(currentId);
                break;

            case AUDIO_ARTISTS_ID_MEDIA_ID:
                currentId = Long.parseLong(uri.getPathSegments().get(2));
                Long mediaId = Long.parseLong(uri.getPathSegments().get(4));
                addArtistMedia(currentId, mediaId);
                break;

            case AUDIO_ALBUMS:
                addAlbums(type);
                break;

            case AUDIO_GENRES:
                addGenres();
                break;

            case AUDIO_GENRES_ID_ARTISTS:
                currentId = Long.parseLong(uri.getPathSegments().get(2));
                addGenreArtists(currentId);
                break;

            case AUDIO_GENRES_ID_ALBUMS:
                currentId = Long.parseLong(uri.getPathSegments().get(2));
                addGenreAlbums(currentId);
                break;

            case AUDIO_COMPOSERS:
                addComposers();
                break;

            case AUDIO_COMPOSERS_ID_ALBUMS:
                currentId = Long.parseLong(uri.getPathSegments().get(2));
                addComposerAlbums(currentId);
                break;

            case AUDIO_GENRES_ID_ARTISTS_ID_ALBUMS:
                // Extract genre id
                currentId = Long.parseLong(uri.getPathSegments().get(2));
                // Extract artist id
                Long artistId = Long.parseLong(uri.getPathSegments().get(4));
                addGenreArtistAlbums(currentId, artistId);
                break;

            case AUDIO_GENRES_ID_ARTISTS_ID_ALBUMS_ID_MEDIA:
                addGenreArtistAlbumMedia(Long.parseLong(uri.getPathSegments().get(2)),
                        Long.parseLong(uri.getPathSegments().get(4)),
                        Long.parseLong(uri.getPathSegments().get(6)),
                        null);
                break;

            case AUDIO_GENRES_ID_ARTISTS_ID_MEDIA_ID:
                currentId = Long.parseLong(uri.getPathSegments().get(2));
                // Extract artist id
                artistId = Long.parseLong(uri.getPathSegments().get(4));
                // Extract media id
                Long itemId = Long.parseLong(uri.getPathSegments().get(6));

                addGenreArtistMedia(currentId, artistId, itemId);
                break;

            case AUDIO_COMPOSERS_ID_ALBUMS_ID_MEDIA:
            case AUDIO_GENRES_ID_ALBUMS_ID_MEDIA:
            case AUDIO_ARTISTS_ID_ALBUMS_ID_MEDIA:
                Long albumId = Long.parseLong(uri.getPathSegments().get(4));
                // An album id of 0 is routed to the unknown-album loader.
                if (albumId == 0) {
                    addUnknownAlbum(null, type);
                } else {
                    addAlbum(albumId, null);
                }
                break;

            case AUDIO_ALBUMS_ID_MEDIA_ID:
                // Extract album id
                long id = Long.parseLong(uri.getPathSegments().get(2));
                // Extract item id
                currentId = Long.parseLong(uri.getPathSegments().get(4));
                // Album id 0 loads the unknown album but keeps the requested item as current.
                if (id == 0) {
                    addUnknownAlbum(currentId, type);
                } else {
                    addAlbum(id, currentId);
                }
                break;

            case AUDIO_ALBUMS_ID:
            case AUDIO_ALBUMS_ID_MEDIA:
                // Extract album id
                id = Long.parseLong(uri.getPathSegments().get(2));
                if (id == 0) {
                    addUnknownAlbum(null, type);
                } else {
                    addAlbum(id, null);
                }
                break;

            case AUDIO_COMPOSERS_ID_MEDIA:
            case AUDIO_COMPOSERS_ID:
                // Extract composer id
                id = Long.parseLong(uri.getPathSegments().get(2));
                addComposerMedia(id, null);
                break;

            case AUDIO_COMPOSERS_ID_MEDIA_ID:
                // Extract composer id
                id = Long.parseLong(uri.getPathSegments().get(2));
                // Extract item id
                currentId = Long.parseLong(uri.getPathSegments().get(4));
                addComposerMedia(id, currentId);
                break;

            case AUDIO_GENRES_ID_MEDIA:
                // Extract genre id
                id = Long.parseLong(uri.getPathSegments().get(2));
                addGenreMedia(id, null);
                break;

            case AUDIO_GENRES_ID_MEDIA_ID:
                // Extract genre id
                id = Long.parseLong(uri.getPathSegments().get(2));
                // Extract item id
                currentId = Long.parseLong(uri.getPathSegments().get(4));
                addGenreMedia(id, currentId);
                break;

            case AUDIO_GENRES_ID_ARTISTS_ID_MEDIA:
                // Extract genre id
                id = Long.parseLong(uri.getPathSegments().get(2));
                // Extract artist id
                artistId = Long.parseLong(uri.getPathSegments().get(4));
                // No item id
                itemId = null;
                addGenreArtistMedia(id, artistId, itemId);
                break;

            case AUDIO_ARTISTS_ID_MEDIA:
            case AUDIO_ARTISTS_ID:
                // Extract artist id
                id = Long.parseLong(uri.getPathSegments().get(2));
                addArtistMedia(id);
                break;

            case AUDIO_PLAYLISTS:
                addPlaylists();
                break;

            case AUDIO_PLAYLISTS_ID_MEDIA:
                // Extract playlist id
                id = Long.parseLong(uri.getPathSegments().get(2));
                addPlaylist(id, null, isShuffleAll());
                break;

            case AUDIO_PLAYLISTS_ID_MEDIA_ID:
                // Extract playlist id
                id = Long.parseLong(uri.getPathSegments().get(2));
                // Extract item id
                currentId = Long.parseLong(uri.getPathSegments().get(4));

                addPlaylist(id, currentId, isShuffleAll());
                break;

            default:
                log.e("Cannot add to tracklist. Unknown URI: " + uri.toString());
        }
    }

    @Deprecated
    public void addAfter(List<Track> list, Track track) {
        if (track == null) {
            return;
        }

        lock.lock();
        try {
            list.add(track);
        } finally {
            lock.unlock();
        }
    }

    @Deprecated
    public void addBefore(List<Track> list, Track track) {
        if (track == null) {
            return;
        }

        lock.lock();
        try {
            list.add(0, track);
        } finally {
            lock.unlock();
        }
    }

    @Deprecated
    public void addTo(List<Track> list, int position, Track track) {
        if (track == null) {
            return;
        }

        lock.lock();
        try {
            list.add(position, track);
        } finally {
            lock.unlock();
        }
    }

    @Deprecated
    private void addGenreAlbums(long genreId) {
        addMediaToTrackList(GenreMediaDao.loadMedia(mContext, genreId));
    }

    @Override
    public boolean isCurrentTrackSet() {
        return mCurrentTrack != null;
    }

    public void setMuteVolume(boolean mute) {
        mIsMute = mute;
    }

    /**
     * Private overload that makes the track current and saves it through TrackListModel.
     */
    private boolean setCurrentTrackAndStore(Track track) {
        return setCurrentTrack(track, true);
    }

    public boolean setCurrentTrackAndStore(int position) {
        return setCurrentTrack(position, true);
    }

    /**
     * A track that fails verification is removed, so retrying the same position tries the track
     * that shifted into it. For example, with [A, B, C] and position 1, if B fails the list
     * becomes [A, C] and C is tried. It ends false once the position reaches the list size.
     */
    public boolean setCurrentTrack(int position, boolean store) {

        log.d("Tracklist: " + mTrackList.size() + ", " + "pos: " + position);
        clearTrackIndexes();
        if (position < mTrackList.size()) {
            if (setCurrentTrack(mTrackList.get(position), store)) {
                return true;
            } else {
                return setCurrentTrack(position, store);
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean setCurrentTrack(int position) {
        return setCurrentTrack(position, false);
    }

    @Override
    public boolean setCurrentTrack(Track track) {
        return setCurrentTrack(track, false);
    }

    /**
     * Verification comes first: a failing track is removed, false is returned and the current
     * track is left unchanged. The track must not be null, since verify is called on it. On
     * success the current track is optionally saved, PlayerStateInformator gets its video flag,
     * and the listener is told.
     */
    @Override
    public boolean setCurrentTrack(Track track, boolean store) {
        log.i("setCurrentTrack: " + (track != null ? track.getClass().getSimpleName() : ""));

        if (!track.verify()) {
            log.e("Track doesn't exists. Remove from tracklist");
            remove(track);
            return false;
        }

        mCurrentTrack = track;

        if (store) {
            new TrackListModel(mContext).saveCurrentTrack(this);
        }

        PlayerStateInformator.setVideo(mContext, mCurrentTrack.isVideo());

        if (mOnCurrentTrackChangeListener != null) {
            mOnCurrentTrackChangeListener.onCurrentTrackChange(mCurrentTrack);
        }

        return true;
    }

    /**
     * Acts only when more than one track exists, so a single-track list is left unchanged. It
     * recurses because a failing first track is removed and the next one takes index 0.
     */
    public void setFirstAsCurrentTrack() {
        if (mTrackList.size() > 1) {
            if (!setCurrentTrackAndStore(mTrackList.get(0))) {
                setFirstAsCurrentTrack();
            }
        }
    }

    /**
     * Requires a current track.
     */
    public void setDataSource(Player player) {
        mCurrentTrack.setDataSource(player);
    }

    public void setOnTracklistChangeListener(OnTracklistChangeListener listener) {
        mOnCurrentTrackChangeListener = listener;
    }

    /**
     * The cached next index is dropped because shuffle changes which list it refers to.
     */
    public void setShuffle(boolean random) {
        mShuffle = random;
        mNextTrackIndex = null;
    }

    @Override
    public void setLoaded(boolean loaded) {
        mIsLoaded = loaded;
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    public boolean isShuffle() {
        return mShuffle;
    }

    public boolean isShuffleAll() {
        return mShuffleAll;
    }

    public Track getCurrentTrack() {
        return mCurrentTrack;
    }

    /**
     * Cached indexes are cleared because positions may have shifted. While the clear flag is set
     * nothing else happens. Otherwise a save is queued, the listener gets the live list, and the
     * load callback is removed once it returns true.
     */
    @Override
    public void notifyChanges() {
        log.d("Notify changes "
                + (mTrackList != null ? "" + mTrackList.size() : "null")
        );

        // Clear all saved indexes
        mNextTrackIndex = null;
        mPreviousTrackIndex = null;

        if (isClearFlag()) {
            log.d("ClearFlag is set!");
            return;
        }

        saveTrackList();

        if (mOnCurrentTrackChangeListener != null)
            mOnCurrentTrackChangeListener.onTrackListChange(mTrackList);

        if (getLoadTrackListener() != null) {
            if (mLoadTrackListener.run(getTracks().size())) {
                mLoadTrackListener = null;
            }
        }
    }

    @Override
    public void notifyAddingFailed() {
        if (mOnCurrentTrackChangeListener != null) {
            mOnCurrentTrackChangeListener.onAddingFailed();
        }
    }

    public boolean isClearFlag() {
        return mClearFlag;
    }

    public void setShuffleAll(boolean shuffle) {
        mShuffleAll = shuffle;
    }

    protected void clearTrackIndexes() {
        mPreviousTrackIndex = null;
        mNextTrackIndex = null;
    }

    public void setAddAll(boolean isAddAll) {
        this.isAddAll = isAddAll;
    }

    public boolean isAddAll() {
        return isAddAll;
    }

    public void setMDJOnly(boolean isMDJOnly) {
        this.isMDJOnly = isMDJOnly;
    }

    public boolean isMDJOnly() {
        return isMDJOnly;
    }

    public void setChakusong(boolean isChakusong) {
        this.isChakusong = isChakusong;
    }

    public boolean isChakuSong() {
        return isChakusong;
    }

    /**
     * Goes through the two-phase add, so DuplicateTracksAddable gets both an immediate and a
     * queued call.
     */
    public void duplicate(int[] positions) {
        add(new DuplicateTracksAddable(positions));
    }

    public synchronized void setOnLoadTrackListener(LoadTrackCallback callback) {
        mLoadTrackListener = callback;
    }

    public synchronized LoadTrackCallback getLoadTrackListener() {
        return mLoadTrackListener;
    }

    public boolean isLoadingCanceled() {
        return mCancelLoading;
    }

    public void cancelLoading() {
        mCancelLoading = true;
    }

    /**
     * Mutable int box so the retry loops see the index changes made by the step helpers.
     */
    private static class  Position {
        public Position(int value) {
            this.value = value;
        }
        public int value;
    }
}
