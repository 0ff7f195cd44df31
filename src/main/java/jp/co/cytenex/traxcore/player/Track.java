package jp.co.cytenex.traxcore.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.IOException;

import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.mdj.MdjImageLoader;

/**
 * A playable item that can be passed between components as a Parcelable and hands out the Player
 * it plays on.
 */
public interface Track extends Parcelable {

    /**
     * Sets the data source to the specified player.
     * 
     * @param player
     */
    public void setDataSource(Player player);

    /**
     * Prepare for playback.
     * 
     * @param context
     * @return a player ready for playback. Caller should maintain a reference
     *         to the player.
     */
    public Player prepare(Context context);

    /**
     * Unlike prepare, this works on a player the caller supplies instead of returning one.
     */
    public void preparePlayer(Player player) throws IOException;

    /**
     * Play a track. If the track was already prepared, it simply plays the
     * current track. If the track was prepared for a different player, it sets
     * the new data source. If the track was not prepared, it creates a new
     * player and sets the data source.
     * 
     * @param context
     * @param player
     */
    public void play(Context context, Player player);

    public long getId();

    public boolean isVideo();

    public boolean isEditable();

    public int getInitialPosition();

    /**
     * Set the path and data source to a player.
     * 
     * @param context
     */
    public Player playPrepared(Context context);

    /**
     * Gives the player from an earlier prepare, which play uses to decide whether to reuse it or
     * set a new data source.
     */
    public Player getPreparedPlayer();

    public MediaStore.ItemType getType();

    public int getReleaseDate();

    public String getLyricsId();

    public String getTitle();

    public String getArtist();

    public String getAlbum();

    public String getAlbumArtists(Context context);

    public String getComposers(Context context);

    public String getGenres(Context context);

    public String getAlbumArt();

    public int getDuration();

    public Bitmap getAlbumArtBitmap(Context context);

    public void setAlbumArtwork(Context context, ImageView image, MdjImageLoader loader);

    public void setAlbumArtwork(Context context, RemoteViews views, int imageView);

    /**
     * Set the lyrics text to display.
     * 
     * @param lyrics
     *            textView to set the lyrics text on.
     */
    public void setLyrics(TextView lyrics);

    public void setLyricsId(Context context, String lyric_id);

    public float getRating();

    public void setRating(Context context, float rating);

    public Uri getPath();

    /**
     * The service is passed in so a track can check playback conditions against it before being
     * played.
     */
    public boolean canBePlayed(PlaybackService service);

    /**
     * Stores the given playback position so the track can later resume from it.
     */
    public void storeBookmark(Context context, int current_position);

    public boolean verify();

    /**
     * Gives a string form; TrackFactory.getTracks turns such strings back into tracks through
     * TrackListModel.
     */
    public String toProperty();
}
