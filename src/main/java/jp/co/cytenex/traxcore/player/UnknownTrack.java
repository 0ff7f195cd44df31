/*
 * A placeholder track for a Uri that has no library entry. Its title is the last path segment, for
 * example "a.mp3" from "/music/a.mp3", and its artist is the unsynchronized-track string.
 * Bookmark, lyrics, play count and rating updates do nothing, and only the duration is kept in
 * memory.
 */
package jp.co.cytenex.traxcore.player;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.store.MediaStore;

public class UnknownTrack extends MediaMonkeyStoreTrack {

	public UnknownTrack(Context c, Uri data) {

		super();

		int lastSlashIndex = data.getPath().lastIndexOf("/");

		mTitle = ((lastSlashIndex == -1) || (lastSlashIndex > data.getPath().length() - 1)) ? data.getPath() : data.getPath().substring(lastSlashIndex + 1);

		mType = MediaStore.ItemType.MUSIC;

		mArtist = c.getString(R.string.unsynchronized_track);

		mData = data;

	}

	@Override
	public String getTrackGuid(Context context) {
		return null;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public String toProperty() {
		// Uses the prefix that TrackListModel.getTrack maps back to an unknown music track.
		return UnknownTrack.class.getName() + ":" + mData;
	}

	@Override
	protected void updateBookmark(Context c, ContentValues trackValues) {
		// ignoring
	}

	@Override
	protected void updateDuration(Context c, int value) {
		mDuration = value;
	}

	@Override
	protected void updateLyricsId(Context c, ContentValues trackValues) {
		// ignoring
	}

	@Override
	protected void updatePlaycount(Context c, ContentValues trackValues) {
		// ignoring
	}

	@Override
	protected void updateRating(Context c, ContentValues trackValues) {
		// ignoring
	}
}
