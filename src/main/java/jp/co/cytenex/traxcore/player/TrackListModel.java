/*
 * Persists a play queue in a private SharedPreferences file so it can be rebuilt later. Each track
 * is written as a "className:data" string under keys track_0, track_1 and so on, with the current
 * index, repeat mode, shuffle flag and list size beside them. Static helpers move the stored
 * current position without a TrackList, and the static getTrack turns a stored string back into a
 * Track through TrackFactory. Readers walk the keys from index 0 until the first missing one, so
 * the stored keys must form a contiguous run. After cancelLoading, every later instance read of a
 * track throws TrackListLoadingCancelException.
 */
package jp.co.cytenex.traxcore.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.exceptions.TrackListLoadingCancelException;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.player.tracklist.PersistentTracksAddable;
import jp.co.cytenex.traxcore.player.tracklist.PersistentTracksImmediateAddable;
import jp.co.cytenex.traxcore.player.tracklist.SynchronizedArrayList;
import jp.co.cytenex.traxcore.player.video.UnknownVideoTrack;
import jp.co.cytenex.traxcore.player.video.VideoTrack;

public class TrackListModel {

	private static final Logger log = new Logger(TrackListModel.class.getSimpleName(), true);

	/**
	 * Preferences file name shared by the static helpers and by instances, so both see the same
	 * stored queue.
	 */
	private static final String PREF_FILE = "jp.co.cytenex.traxcore.player.TrackListModel";

	private static final String CURRENT_TRACK = "current_track";
	private static final String REPEAT_TYPE = "repeat_type";
	private static final String IS_SHUFFLE = "is_shuffle";
	private static final String TRACK_ = "track_";
	/**
	 * Only saveTrackList writes this; the static position helpers rely on it as the upper bound
	 * and read 0 if it was never saved.
	 */
	private static final String TRACK_LIST_SIZE = "track_list_size";

	private final SharedPreferences mPrefs;
	private final Context mContext;
    /**
     * Once set, it is never cleared, so this instance cannot load tracks again.
     */
    private boolean mCancelLoading;

	public TrackListModel(Context context) {
		mPrefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		mContext = context;
	}

	public static int getCurrentTrackPosition(Context context) {
		return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getInt(CURRENT_TRACK, 0);
	}

	public static Track getTrack(Context c, String trackString) {

		if (trackString == null || trackString.equals("")) return null;
		
		log.d(Thread.currentThread().getId() + " " + trackString);
		
		String type = trackString.substring(0, trackString.indexOf(":"));
        if (type == null || type.equals("")) {
            log.e("Empty type of track");
            return null;
        }

        String data = trackString.substring(trackString.indexOf(":") + 1);

        try {
            if (type.equals(AudioTrack.class.getName())) {
                return TrackFactory.getTrack(c, data);
            } else if (type.equals(UnknownTrack.class.getName())) {
                return TrackFactory.getUnknownTrack(c, Uri.parse(data), MediaStore.ItemType.MUSIC);
            } else if (type.equals(VideoTrack.class.getName())) {
                return TrackFactory.getTrack(c, data);
            } else if (type.equals(UnknownVideoTrack.class.getName())) {
                return TrackFactory.getUnknownTrack(c, Uri.parse(data), MediaStore.ItemType.VIDEO);
            }
        } catch (Exception e) {
            log.e(Log.getStackTraceString(e));
            return null;
        }

        return null;
	}

	public static boolean hasLoadedPosition(int currentTrack, int trackListSize) {
		return currentTrack > trackListSize;
	}

	/**
	 * Takes an absolute index, unlike the overload below, which adds an offset to the stored
	 * position.
	 */
	private static void saveCurrentTrackAtNewPosition(Context c, int newPosition) {
		SharedPreferences prefs = c.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		int trackListSize = prefs.getInt(TRACK_LIST_SIZE, 0);
		saveCurrentTrackAtPosition(prefs, trackListSize, newPosition);
	}

	private static void saveCurrentTrackAtPosition(Context c, int positionDif) {
		SharedPreferences prefs = c.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		int currentTrack = prefs.getInt(CURRENT_TRACK, 0);
		int trackListSize = prefs.getInt(TRACK_LIST_SIZE, 0);
		saveCurrentTrackAtPosition(prefs, trackListSize, currentTrack + positionDif);
	}

	/**
	 * Out-of-range positions are dropped silently. With 5 tracks and current 4, "next" asks for 5,
	 * which fails the check, so the position stays at 4 with no wrap-around.
	 */
	private static void saveCurrentTrackAtPosition(SharedPreferences prefs, int trackListSize, int newPosition) {
		if (newPosition >= 0 && trackListSize > newPosition) {
			SharedPreferences.Editor e = prefs.edit();
			e.putInt(CURRENT_TRACK, newPosition);
			e.commit();
		}
	}

	/**
	 * With shuffle on, the next position is a random index other than the current one, taken from
	 * getRandomIndex.
	 */
	public static void saveNextTrackAsCurrent(Context c) {
		log.d("Save next track as current to preferences");

		TrackListModel model = new TrackListModel(c);

		if (!model.isShuffle()) {
			saveCurrentTrackAtPosition(c, 1);
		} else {
			saveCurrentTrackAtNewPosition(c, model.getRandomIndex());
		}
	}

	public static void savePrevTrackAsCurrent(Context c) {
		log.d("Save prev track as current to preferences");
		saveCurrentTrackAtPosition(c, -1);
	}

	public void clearTrackListFromPreferences() {
		SharedPreferences.Editor e = mPrefs.edit();
		e.putInt(CURRENT_TRACK, 0);
		clearAllTracks(e);
		e.commit();
	}

	public boolean containsTrack(int position) {
		return mPrefs.contains(TRACK_ + position);
	}

	/**
	 * If the stored entry cannot be turned into a Track, the list is rebuilt and saved through
	 * checkTrackList, and then the lookup is tried again on the rewritten preferences.
	 */
	public Track getCurrentTrack() {
		log.d("Get current track from preferences");
		if (isTrackListEmpty()) {
			return null;
		} else {

			int currentPosition = mPrefs.getInt(CURRENT_TRACK, 0);

			Track track = getTrack(currentPosition);

			if (track == null) {
				checkTrackList();
				track = getCurrentTrack();
			}

			return track;
		}
	}

	/**
	 * Same lookup as getCurrentTrack but without the repair step, so an unreadable entry simply
	 * comes back as null.
	 */
	public Track getCurrentTrackOrNull() {
		log.d("Get current track from preferences");
		if (isTrackListEmpty()) {
			return null;
		} else {
			return getTrack(mPrefs.getInt(CURRENT_TRACK, 0));
		}
	}

	public int getCurrentTrackPosition() {
		return mPrefs.getInt(CURRENT_TRACK, 0);
	}

	public List<Track> getFirstTracks(int amount) {
		return getFirstTracks(amount, null);
	}

	public List<Track> getFirstTracks(int amount, List<Integer> excludedIds) {

		ArrayList<Track> list = new ArrayList<Track>();
		int i = 0;
		String trackProperty;

		// The loop ends at amount, at the first missing key, or as soon as the current index is in
		// excludedIds. Unreadable entries are skipped, but they still use up an index.
		while ((excludedIds == null || !excludedIds.contains(i)) && i < amount) {

			trackProperty = mPrefs.getString(TRACK_ + i++, null);

			if (trackProperty == null) break;

			Track track = getTrack(trackProperty);

			if (track != null) {
				list.add(track);
			}

		}

		return list;
	}

	public List<Track> getLastTracks(int from) {
		return getLastTracks(from, null);
	}

	/**
	 * Reads from index from up to the first missing key, or until it reaches an index listed in
	 * excludedIds.
	 */
	public List<Track> getLastTracks(int from, List<Integer> excludedIds) {

		ArrayList<Track> list = new ArrayList<Track>();
		int i = from;
		String trackProperty;

		while (excludedIds == null || !excludedIds.contains(i)) {

			trackProperty = mPrefs.getString(TRACK_ + i++, null);

			if (trackProperty == null) break;

			Track track = getTrack(trackProperty);

			if (track != null) {
				list.add(track);
			}

		}

		return list;
	}

	/**
	 * Picks a random index that differs from the stored current one. With a total of 4 and current
	 * 2, a draw of 2 becomes 3; with current 3, a draw of 3 wraps to 0. A total of 0 or 1 always
	 * gives 0.
	 */
	public int getRandomIndex() {
		int totalSize = getTotalTracklistSize();
		if (totalSize > 1) {
			int result = new Random().nextInt(totalSize);
			int currentIndex = getCurrentTrackPosition();
			if (result != currentIndex) {
				return result;
			} else if (result + 1 < totalSize) {
				return result + 1;
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	public int getTotalTracklistSize() {
		return mPrefs.getInt(TRACK_LIST_SIZE, 0);
	}

	public Track getTrack(int position) {
		return getTrack(mPrefs.getString(TRACK_ + position, null));
	}

	/**
	 * Tracks are supplied through PersistentTracksAddable. Repeat and shuffle fall back to
	 * DONT_REPEAT and false when they were never stored.
	 */
	public TrackList getTrackList() {
		log.d("Get tracklist from preferences");
		TrackList trackList = new TrackList(mContext);
		trackList.add(new PersistentTracksAddable(this));
		trackList.setRepeat(TrackList.RepeatType.getRepeatState(mPrefs.getInt(REPEAT_TYPE, TrackList.RepeatType.DONT_REPEAT.get())));
		trackList.setShuffle(mPrefs.getBoolean(IS_SHUFFLE, false));
		return trackList;
	}

	public ArrayList<Track> getTracks() {

		ArrayList<Track> list = new ArrayList<Track>();
		int i = 0;

		String trackProperty;

		while ((trackProperty = mPrefs.getString(TRACK_ + i++, null)) != null) {
			Track track = getTrack(trackProperty);
			if (track != null) {
				list.add(track);
			}
		}

		return list;
	}

	/**
	 * Here amount counts tracks actually returned, not keys read. Skipped unreadable entries do
	 * not count, so the loop keeps reading further keys.
	 */
	public List<Track> getTracks(int from, int amount) {

		ArrayList<Track> list = new ArrayList<Track>();
		int i = from;

		while (list.size() < amount) {

			final String trackProperty = mPrefs.getString(TRACK_ + i++, null);

			if (trackProperty == null) break;

			Track track = getTrack(trackProperty);

			if (track != null) {
				list.add(track);
			}

		}

		return list;
	}

	public boolean isShuffle() {
		return mPrefs.getBoolean(IS_SHUFFLE, false);
	}

	/**
	 * Only track_0 is checked, which relies on tracks being stored contiguously from index 0.
	 */
	public boolean isTrackListEmpty() {
		return !mPrefs.contains(TRACK_ + 0);
	}

	/**
	 * Track keys are rewritten only when a list is already stored, and that check reads the
	 * committed state. Size, repeat and shuffle are left as they were, and keys beyond the new
	 * list's length are not removed.
	 */
	public void saveCurrentTrack(TrackList list) {
		log.d("Store current track to preferences");
		SharedPreferences.Editor e = mPrefs.edit();
		storeCurrentTrack(list, e);
		if (!isTrackListEmpty()) {
			storeAllTracks(list, e);
		}
		e.commit();
	}

	public void saveTrackList(TrackList list) {
		log.d("Store TrackList to preferences");
		SharedPreferences.Editor e = mPrefs.edit();
		storeCurrentTrack(list, e);
		// Removal of the old keys is queued before the new puts in the same editor, so reused keys
		// get the new values and only keys past the new length disappear.
		clearAllTracks(e);
		storeAllTracks(list, e);
		storeRepeatType(e, list.getRepeat());
		storeShuffle(e, list.isShuffle());
		storeTrackListSize(list, e);
		e.commit();
		log.d("TrackList saved");
	}
	
	private void checkTrackList() {
		log.w("Some tracks are invalid. Repairing tracklist...");
		// Rebuilds the list through PersistentTracksImmediateAddable and stores it again in full.
		TrackList trackList = getTrackListImmediate();
		saveTrackList(trackList);		
	}

    private void clearAllTracks(SharedPreferences.Editor e) {
        int i = 0;
        // Scans the committed preferences rather than the pending editor, so it removes exactly
        // the keys that are currently stored.
        while (mPrefs.contains(TRACK_ + i)) {
            e.remove(TRACK_ + i++);
        }
    }
	
	private TrackList getTrackListImmediate() {
		log.d("Get tracklist from preferences immediate");
		TrackList trackList = new TrackList(mContext);
		trackList.add(new PersistentTracksImmediateAddable(this));
		return trackList;
	}
	
	private void storeAllTracks(TrackList list, final SharedPreferences.Editor e) {
		// Runs under the list's synchronized action, so the keys follow the list order from index
		// 0 with no gaps.
		list.doSynchronizedAction(new SynchronizedArrayList.SynchronizedAction<Track>() {

			@Override
			public void run(List<Track> tracks) {
				int i = 0;
				for (Track t : tracks) {
					e.putString(TRACK_ + i++, t.toProperty());
				}
			}
		});
	}

    private Track getTrack(String trackString) {
        if (mCancelLoading) {
            throw new TrackListLoadingCancelException("Tracklist loading was canceled");
        } else {
            return getTrack(mContext, trackString);
        }
    }

	/**
	 * A current track that is missing from the list gives indexOf -1, which is stored as 0.
	 */
	private void storeCurrentTrack(TrackList list, SharedPreferences.Editor e) {
		int currentIndex = list.getTracks().indexOf(list.getCurrentTrack());
		if (currentIndex < 0) {
			currentIndex = 0;
		}
		e.putInt(CURRENT_TRACK, currentIndex);
	}

	private void storeRepeatType(SharedPreferences.Editor e, TrackList.RepeatType type) {
		e.putInt(REPEAT_TYPE, type.get());
	}

	private void storeShuffle(SharedPreferences.Editor e, boolean isShuffle) {
		e.putBoolean(IS_SHUFFLE, isShuffle);
	}

	private void storeTrackListSize(TrackList list, SharedPreferences.Editor e) {
		e.putInt(TRACK_LIST_SIZE, list.getTracks().size());
	}

    public void cancelLoading() {
        mCancelLoading = true;
    }
}
