/*
 * Wraps a bare video URI that has no database row as a playable track: the title comes from the
 * last path segment, the artist from a string resource, and the type is fixed to video. Playback
 * reuses VideoTrack's static helpers. Rating, bookmark, play count and lyrics updates are dropped,
 * and the duration is kept only in memory.
 */
package jp.co.cytenex.traxcore.player.video;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.player.MediaMonkeyStoreTrack;
import jp.co.cytenex.traxcore.player.PlaybackService;
import jp.co.cytenex.traxcore.player.Player;

public class UnknownVideoTrack extends MediaMonkeyStoreTrack {

    public UnknownVideoTrack(Context context, Uri path) {
        // Title is everything after the last slash, e.g. /storage/Movies/clip.mp4 gives clip.mp4;
        // a path ending in a slash gives an empty title, and a path with no slash is used whole.
        int lastSlash = path.getPath().lastIndexOf("/");
        if(lastSlash!= -1 && lastSlash <= path.getPath().length()-1) {
            mTitle = path.getPath().substring(lastSlash + 1);
        }else {
            mTitle = path.getPath();
        }
        mType = MediaStore.ItemType.VIDEO;
        mArtist = context.getString(R.string.unsynchronized_video);
        mData = path;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean canBePlayed(PlaybackService service) {
        // True only when the service has this very track prepared and its surface and display are
        // ready.
        return VideoTrack.canBeVideoPlayed(this, service);
    }

    @Override
    public String getTrackGuid(Context context) {
        return null;
    }

    @Override
    public void setDataSource(Player player) {
        VideoTrack.preparePlayer(player, getPath().getPath());
    }

    @Override
    protected void playAndSeek(Context context, Player player, String startPath) {
        player.playVideo(startPath, getInitialPosition(context));
    }


    @Override
    public String toProperty()
    {
        StringBuilder property = new StringBuilder();
        // Serialised form is the class name, a colon and the URI string, where VideoTrack appends
        // a media id instead.
        property.append(UnknownVideoTrack.class.getName()).append(":").append(mData);
        return property.toString();
    }

    @Override
    protected void updateRating(Context context, ContentValues contentValues) {

    }

    @Override
    protected void updateBookmark(Context context, ContentValues contentValues) {

    }

    @Override
    protected void updatePlaycount(Context context, ContentValues contentValues) {

    }

    @Override
    protected void updateLyricsId(Context context, ContentValues contentValues) {

    }

    @Override
    protected void updateDuration(Context context, int internalDuration) {
        mDuration = internalDuration;
    }
}
