package jp.co.cytenex.traxcore.player.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;

import jp.co.cytenex.traxcore.DialogUtils;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.dao.VideoDao;
import jp.co.cytenex.traxcore.db.dao.ms.VideoMsDao;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.domain.Video;
import jp.co.cytenex.traxcore.db.domain.ms.VideoMs;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.library.LibraryViewFragment;
import jp.co.cytenex.traxcore.player.Track;
import jp.co.cytenex.traxcore.player.video.VideoTrack;
import jp.co.cytenex.traxcore.sync.ms.MediaStoreSyncService;
import jp.co.cytenex.traxcore.sync.ms.VideoSync;
import jp.co.cytenex.traxcore.ui.phone.NowPlayingActivity;
import jp.co.cytenex.traxcore.ui.phone.NowVideoPlayingActivity;

/**
 * Provides some commonly used actions for changing now playing activities states
 */
public class NowPlayingHelper {


	private static final Logger log = new Logger(NowPlayingHelper.class.getSimpleName(), true);


	/**
	 * Just switching from NowPlayingActivity to NowVideoPlayingActivity or vice versa
	 *
	 * @param activity       to switch
	 * @param playingVideo true to switch to NowVideoPlayingActivity, false to switch to NowPlayingActivity
	 * @return true if successfully switched
	 */
	public static boolean changeNowPlayingActivity(Activity activity, boolean playingVideo) {
		if (activity == null) {
			log.e("Change NowPlayingActivity - activity is null");
			return false;
		}

		Intent intent;

		if (playingVideo) {
			// switching from NowPlayingActivity to NowVideoPlayingActivity
			if (!activity.getClass().getSimpleName().equals(NowPlayingActivity.class.getSimpleName())) {
				return false;
			}
			log.d("Switching to NowVideoPlayingActivity");

			// Save the playing fragment list with the video item type
			LibraryViewFragment.savePlayingFragmentList(activity, MediaUriMatcher.UriCode.AUDIO_MEDIA.getCode(),
					MediaStore.ItemType.VIDEO.get());

			intent = new Intent(activity, NowVideoPlayingActivity.class);

		} else {
			// switching from NowVideoPlayingActivity to NowPlayingActivity
			if (!activity.getClass().getSimpleName().equals(NowVideoPlayingActivity.class.getSimpleName())) {
				return false;
			}
			log.d("Switching to NowPlayingActivity");

			intent = new Intent(activity, NowPlayingActivity.class);
		}

		// No-animation flag plus overridePendingTransition(0, 0) after finish makes the swap look
		// like one screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		activity.startActivity(intent);
		activity.finish();

		activity.overridePendingTransition(0, 0);
		return true;
	}


	/**
	 * Shows system chooser when received untrackable intent
	 *
	 * @param context
	 * @param videoUri intent URI to track
	 */
	public static void choosePlayer(Context context, Uri videoUri, String mimeType) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(videoUri, mimeType);
		context.startActivity(i);
	}


    /**
     * Launched by intent with video
     *
     * @param context
     * @param video   intent URI to track
     */
    public static void choosePlayer(Context context, Video video) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(new File(DbUtils.appendStorageToPath(video.getData()))), video.getMimeType());
        context.startActivity(i);
    }


	/**
	 * Launched by intent with track
	 *
	 * @param context
	 * @param track
	 */
	public static void choosePlayer(Context context, Track track, String mimeType) {
		log.d("choosePlayer");

		Intent i = new Intent(Intent.ACTION_VIEW);
		// Get the mimeType from Track Object instead
		if (track instanceof VideoTrack) {
			VideoTrack videoTrack = (VideoTrack) track;
			mimeType = MediaDao.getMimeType(context, videoTrack.getMediaId());
		} else {
			mimeType = "video/*";
		}
		i.setDataAndType(Uri.fromFile(new File(track.getPath().getPath())), mimeType);
		context.startActivity(i);
	}


	/**
	 * A missing extra counts as not video.
	 */
	public static boolean isVideo(Intent intent) {
		return intent.getBooleanExtra("is_video", false);
	}


	/**
	 * Loads media to playback from the database, synchronizing it from the system media store if needed
	 *
	 * @param context
	 * @param videoUri
	 * @return media object found or synchronized, otherwise null
	 */
	public static Media loadMediaToPlayback(Context context, Uri videoUri) {
		// Only the path part of the URI is used to look up and sync the file.
		String fileFullPath = videoUri.getPath();


		Media media = MediaDao.loadByFilename(context, fileFullPath, MediaDao.MediaProjection.EVERYTHING_PROJECTION);

		if (media != null) {
			// media is already in the database
			return media;

		} else {
			// Sync audio on playback
			media = MediaStoreSyncService.syncAudio(context, fileFullPath);
			if (media != null) {
				// audio was synchronized
				log.d("Audio was synchronized.");
				return media;

			}
		}
		return null;
	}


	/**
	 * Loads video to playback from the database, synchronizing it from the system media store if needed
	 *
     * @param context
     * @param videoUri
	 * @return video object found or synchronized, otherwise null
	 */
	public static Video loadVideoToPlayback(Context context, Uri videoUri) {
        String fileFullPath = videoUri.getPath();
		// Checks the app's own database first, then falls back to the system media store.
		Video video = VideoDao.loadMedia(context, fileFullPath);

		if (video != null) {
			// video is already in the database
			return video;

		} else {
			// Sync video on playback
			VideoMs videoMs = VideoMsDao.loadMedia(
					context.getContentResolver(), fileFullPath);

			if (videoMs != null) {
				// video was found in the system media store
				log.d("Video is not in MediaMonkeyStore, synchronizing");

				// The toast is shown before the title check, so it can appear even when no sync
				// happens and null is returned.
				Toast.makeText(context, R.string.synchronizing, Toast.LENGTH_SHORT).show();

				// An entry without a title is not synced and the method returns null.
				if (videoMs != null && videoMs.getTitle() != null) {
					return VideoSync.sync(context, context.getContentResolver(), videoMs);
				}
			}
		}
		return null;
	}


	/**
	 * Just prepare and show dialog to user when play file error occurs
	 *
	 * @param activity     where FilePlayError is originated from
	 * @param relativePath path of the file that failed to play
	 */
	public static void playFileErrorDialog(final Activity activity, String relativePath) {

		// Non-cancelable dialog; confirming it always finishes the activity.
		DialogUtils.errorDialog(activity,
				String.format(activity.getString(R.string.play_file_error), relativePath),
				new DialogUtils.OnOkClickCallback() {
					@Override
					public void run() {
						activity.finish();
					}
				},
				false);


	}


	/**
	 * Just prepare and show dialog to user when unsupported format occurs
	 *
	 * @param activity
	 */
	public static void unsupportedFormatDialog(final Activity activity) {

		// Non-cancelable; OK finishes the activity.
		DialogUtils.errorDialog(activity, R.string.unsupported_format, new DialogUtils.OnOkClickCallback() {
			@Override
			public void run() {
				activity.finish();
			}
		}, false);

	}


	/**
	 * Just prepare and show dialog to user when unsupported format occurs, then offers another player
	 *
	 * @param activity
	 */
	public static void unsupportedFormatDialog(final Activity activity, final Intent intent) {

		// OK does not finish here; it offers an external player with a MIME type guessed from the
		// data URI's file extension, which may be null for an unknown extension.
		DialogUtils.errorDialog(activity, R.string.unsupported_format, new DialogUtils.OnOkClickCallback() {
			@Override
			public void run() {
				String extension = MimeTypeMap.getFileExtensionFromUrl(intent.getData().toString());
				String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

				NowPlayingHelper.choosePlayer(activity, intent.getData(), mimetype);
			}
		}, false);

	}

}
