package jp.co.cytenex.traxcore.player;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.store.MediaStore;

/**
 * Base class for tracks which come from MediaStore or from the application database.
 */
public abstract class MediaMonkeyStoreTrack extends AbstractTrack {

    private final Logger log = new Logger(MediaMonkeyStoreTrack.class.getSimpleName(), true);

    protected int mPlaycount = 0;
    protected double mVolumeLeveling = 1.0;
    /**
     * Player made by prepare(); playPrepared hands it over and clears the field so it is used only
     * once.
     */
    private Player mPrepared;

    public MediaMonkeyStoreTrack() {
    }

    public MediaMonkeyStoreTrack(Parcel parcel) {
        super(parcel);
        mPlaycount = parcel.readInt();
        mVolumeLeveling = parcel.readDouble();
    }

    /**
     * Converts a stored 0..100 rating to 0..5 stars, e.g. 70 gives 3.5; values out of range give
     * -1.
     */
    public float calculateRating(int rate) {
        if (rate >= 0 && rate <= 100) {
            return (float) (rate / 20.0);
        }
        return -1;
    }

    public Uri dataToUri(String data) throws FileNotFoundException {
        // The path is completed with the storage prefix before the existence check.
        data = DbUtils.appendStorageToPath(data);
        final File trackFile = new File(data);
        if (!trackFile.exists()) {
            throw new FileNotFoundException("Track file not found : " + data);
        }
        return Uri.fromFile(trackFile);
    }

    @Override
    public Player getPreparedPlayer() {
        return mPrepared;
    }

    public abstract String getTrackGuid(Context context);

    @Override
    public void play(Context context, Player player) {
        try {
            // Set preference to current play track
            final SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            // commit() writes synchronously, so the last played track is saved even if playback
            // then fails.
            preferences.edit().putString("last_played_track", getTrackGuid(context)).commit();
            playAndSeek(context, player, mData.getPath());
            // Volume, duration and play count are updated only if the player did not end up
            // stopped, i.e. only when playback actually started.
            if (player.getState() != Player.PlayerState.STOPPED) {

                double coeff = 1.0;
                if (preferences.getBoolean(context.getResources().getString(R.string.volume_leveling_key), false)) {
                    // Treats mVolumeLeveling as a gain in dB and converts it to a linear factor
                    // 10^(dB/20): -6 dB gives about 0.50, 0 dB gives 1.0.
                    coeff = Math.exp((Math.log(10) * mVolumeLeveling) / 20);
                    log.d("Volume coefficient: " + coeff);
                }
                player.setVolumeCoefficient((float) coeff);
                updateDuration(context, player);
                updatePlaycount(context);
            }
        } catch (IllegalStateException e) {
            log.e(Log.getStackTraceString(e));
        } catch (IllegalArgumentException e) {
            log.e(Log.getStackTraceString(e));
        }
    }

    /**
     * Submit track to player and try to play it.
     *
     * @param context Android context
     * @param player  instance of player handler for playing
     * @param path    track path as {@link String}
     */
    protected void playAndSeek(Context context, Player player, String path) {
        player.play(path, getInitialPosition(context));
    }

    @Override
    public Player playPrepared(Context context) {
        log.d(String.format("Playing prepared track %d: %s", getId(), mData.getPath()));
        // Returned even when an exception was caught, so the caller may get a player that did not
        // start.
        final Player player = mPrepared;
        mPrepared = null;
        try {
            // Set preference to current play track
            final SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            preferences.edit().putString("last_played_track", getTrackGuid(context)).commit();
            player.playPrepared(getInitialPosition(context));
            if (player.getState() != Player.PlayerState.STOPPED) {

                double coeff = 1.0;
                if (preferences.getBoolean(context.getResources().getString(R.string.volume_leveling_key), false)) {
                    coeff = Math.exp((Math.log(10) * mVolumeLeveling) / 20);
                    log.d("Volume coefficient: " + coeff);
                }
                player.setVolumeCoefficient((float) coeff);
                updateDuration(context, player);
                updatePlaycount(context);
            }
        } catch (IllegalStateException e) {
            log.e(Log.getStackTraceString(e));
        } catch (IllegalArgumentException e) {
            log.e(Log.getStackTraceString(e));
        }
        return player;
    }

    @Override
    public Player prepare(Context context) {
        log.d(String.format("Preparing track %d: %s", getId(), mData.getPath()));
        mPrepared = PlayerFactory.createAudioPlayer(context);
        try {
            // Player.prepare(String) declares no IOException; this keeps the handler below valid
            if (false) {
                throw (IOException) null;
            }
            mPrepared.prepare(mData.getPath());
        } catch (IOException e) {
            e.printStackTrace();
            // After an IOException the prepared player is dropped and receivers get
            // PLAY_FILE_ERROR_ACTION; the caller gets null.
            mPrepared = null;
            BroadcastSender.sendPlayFileError(context, e.getMessage());
        }
        return mPrepared;
    }

    @Override
    public void setLyricsId(Context context, String lyricsId) {
        super.setLyricsId(context, lyricsId);
        final ContentValues values = new ContentValues();
        values.put("mdj_lyrics_id", lyricsId);
        updateLyricsId(context, values);
    }

    @Override
    public void storeBookmark(Context context, int bookmark) {
        // Bookmarks are stored only for audiobooks, podcasts and videos
        if (mType == MediaStore.ItemType.AUDIOBOOK || mType == MediaStore.ItemType.PODCAST
                || mType == MediaStore.ItemType.VIDEO) {
            super.storeBookmark(context, bookmark);
            final ContentValues values = new ContentValues();
            values.put("bookmark", bookmark);
            updateBookmark(context, values);
        }
    }

    /**
     * Update track bookmark in application database.
     *
     * @param context Android context
     * @param values  values to update in database.
     */
    protected abstract void updateBookmark(Context context, ContentValues values);

    /**
     * Update track duration in application database.
     *
     * @param context  Android context
     * @param duration track duration
     */
    protected abstract void updateDuration(Context context, int duration);

    /**
     * Update the track duration from the player if it is not known yet.
     *
     * @see #updateDuration(Context, int )
     */
    protected void updateDuration(Context context, Player player) {
        final int playerDuration = player.getDuration();
        // Writes duration only once: when none is stored yet and the player reports a positive
        // value.
        if (mDuration == 0 && playerDuration > 0) {
            updateDuration(context, playerDuration);
        }
    }

    /**
     * Update lyrics id of the current track in application database.
     *
     * @param context Android context.
     * @param values  values to be updated in database.
     */
    protected abstract void updateLyricsId(Context context, ContentValues values);

    /**
     * Increase the play count of the current track and store the time it was played.
     *
     * @param context Android context.
     */
    protected void updatePlaycount(Context context) {
        final ContentValues values = new ContentValues();
        // Increments from the count loaded with the track, so two plays without reloading store
        // the same value.
        values.put("playcount", mPlaycount + 1); // play count increased by 1
        // Stored as Unix epoch seconds, e.g. 1700000000123 ms becomes 1700000000.
        values.put("last_time_played", System.currentTimeMillis() / 1000); // current time in seconds
        updatePlaycount(context, values);
        DbUtils.notifyDatabaseChange(context.getApplicationContext());
    }

    protected abstract void updatePlaycount(Context context, ContentValues values);

    /**
     * Update rating of the track.
     *
     * @param context Android context.
     * @param values  to be updated.
     */
    protected abstract void updateRating(Context context, ContentValues values);

    @Override
    public boolean verify() {
        // A track with no data or with its file deleted fails verification.
        return mData != null && new File(mData.getPath()).exists();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor: playcount, then volume leveling.
        super.writeToParcel(dest, flags);
        dest.writeInt(mPlaycount);
        dest.writeDouble(mVolumeLeveling);
    }
}
