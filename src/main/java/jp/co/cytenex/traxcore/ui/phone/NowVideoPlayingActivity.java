/*
 * Hosts the video now-playing screen in a single pane and starts playback of the video URI it was
 * launched with. Orientation at creation sets the layout: landscape goes fullscreen in
 * onPreCreate, and portrait adds a video controls bar above the pane in onPostCreate. On every
 * resume, startMediaPlayback plays a video intent through startMediaVideoPlaying after marking the
 * state as video. For any other intent it asks NowPlayingHelper.changeNowPlayingActivity to pick
 * the screen. startMediaVideoPlaying resolves the URI to a Media record, syncing it from the
 * MediaStore if needed, and falls back to the raw URI.
 */
package jp.co.cytenex.traxcore.ui.phone;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.dao.VideoDao;
import jp.co.cytenex.traxcore.db.dao.ms.VideoMsDao;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.domain.ms.VideoMs;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.player.PlayerStateInformator;
import jp.co.cytenex.traxcore.player.utils.NowPlayingHelper;
import jp.co.cytenex.traxcore.player.video.NowVideoPlayingFragment;
import jp.co.cytenex.traxcore.player.video.utils.PlaybackStartup;
import jp.co.cytenex.traxcore.sync.ms.VideoSync;
import jp.co.cytenex.traxcore.ui.SinglePaneActivity;
import jp.co.cytenex.traxcore.ui.UiNavigationHelper;

public class NowVideoPlayingActivity extends SinglePaneActivity
{
	private final Logger log = new Logger(NowVideoPlayingActivity.class.getSimpleName(), true);

	@Override
	protected int getContentView()
	{
		return R.layout.activity_now_playing;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Logs the new orientation
		switch (newConfig.orientation)
		{
			// Only landscape and portrait are logged; other orientation values fall through, and
			// nothing here changes the layout.
			case Configuration.ORIENTATION_LANDSCAPE:
				log.d("Activity Landscape - onChange");
				break;

			case Configuration.ORIENTATION_PORTRAIT:
				log.d("Activity Portrait - onChange");
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		UiNavigationHelper.setHomeUpAction(this, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected Fragment onCreatePane()
	{
		mFragment = new NowVideoPlayingFragment();
		return mFragment;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (UiNavigationHelper.isUpItem(item))
		{
			NavUtils.navigateUpFromSameTask(this);

			overridePendingTransition(R.anim.roll_right_in, R.anim.roll_right_out);

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Orientation is checked once per creation; the controls bar exists only when the activity
		// starts in portrait.
		if (Utils.isPortraitOrientation(this))
		{
			// Inflated with no parent because the view is handed to setCustomAdditionalActionBar,
			// which places it.
			final View additionalActionBar = getLayoutInflater().inflate(R.layout.viewgroup_player_video_controls, null);

			setCustomAdditionalActionBar(additionalActionBar);
			setCustomAdditionalActionBarVisibility(true);
		}

		((NowVideoPlayingFragment) getFragment()).onActivityPostCreated();
	}

	@Override
	protected void onPreCreate(Bundle savedInstanceState)
	{
		super.onPreCreate(savedInstanceState);

		// Landscape starts fullscreen; portrait keeps the system bars because the controls bar is
		// shown there.
		if (!Utils.isPortraitOrientation(this))
		{
			Utils.fullscreenOn(this);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		startMediaPlayback();
	}

	/**
	 * Start video playback for video content, otherwise switch NowVideoPlaying to NowPlaying.
	 */
	public void startMediaPlayback()
	{
		// Only an intent judged video and carrying data starts playback here; the flag is set to
		// true first so later checks see video as the current kind.
		if ((getIntent() != null) && Utils.isMimeTypeVideo(getIntent().getData(), getIntent().getType()) && (getIntent().getData() != null))
		{
			log.d("Starting video playback ...");
			PlayerStateInformator.setVideo(this, true);
			startMediaVideoPlaying(getIntent().getData());
			return;
		}

		boolean isVideo;

		if (Utils.isMimeTypeAudio(getIntent().getData(), getIntent().getType()))
		{
			// switch, if we open audio file, but for next track it's not specified
			log.d("Switching to audio playback ...");
			isVideo = false;
		}
		else
		{
			log.d("Switch, if actual track is audio. Is video ? " + PlayerStateInformator.isVideo(this));
			// For an intent that is neither video nor audio, the stored flag decides whether the
			// audio screen takes over.
			isVideo = PlayerStateInformator.isVideo(this);
		}

		NowPlayingHelper.changeNowPlayingActivity(this, isVideo);
	}

	public void startMediaVideoPlaying(Uri itemUri)
	{
		log.d("Start play uri: " + itemUri.toString());

		Media media = null;

		// The scheme is cached, so it must be refreshed after the rebuild below, or the content
		// check would still see null.
		String uriScheme = itemUri.getScheme();

		// uri without scheme is treated as a file path
		if (uriScheme == null)
		{
			Uri.Builder builder = new Uri.Builder();
			builder.scheme("file");
			builder.path(itemUri.getPath());

			itemUri = builder.build();
			uriScheme = itemUri.getScheme();
		}

		if (uriScheme.equals("content"))
		{
			// uri pointing to the MediaStore
			log.d("Uri to Android MediaStore ");

			String msIdString = itemUri.getLastPathSegment();
			Long msId = null;

			try
			{
				// A segment that is not a number (or is null) leaves msId null, so the raw-URI
				// fallback below is used and nothing is logged.
				msId = Long.valueOf(msIdString);
			}
			catch (NumberFormatException e)
			{
				// not a MediaStore id
			}

			if (msId != null)
			{
				// Looks up the app database by MediaStore id, restricted to the VIDEO item type.
				media = MediaDao.loadByMsId(this, msId, MediaStore.ItemType.VIDEO, VideoDao.VideoProjection.LIST_PROJECTION.getMediaProjection());

				if (media == null)
				{
					// sync media with our database
					log.d("Not found in our database, synchronizing...");

					// Reads the MediaStore row for the id and syncs it into the app database; the
					// result may be null, which leads to the fallback.
					VideoMs videoMs = VideoMsDao.loadMedia(getContentResolver(), msId);
					media = VideoSync.sync(this, getContentResolver(), videoMs);
				}
			}
		}
		else
		{
			// must be file
			media = NowPlayingHelper.loadVideoToPlayback(getApplicationContext(), itemUri);
		}

		if (media != null)
		{
			// Load playback, so we don't have to go through MediaStore
			PlaybackStartup.directPlaybackStart(this, media.toUri());
		}
		else
		{
			// media is null, media was not found in DB or was not synchronized
			PlaybackStartup.directPlaybackStart(this, itemUri, MediaStore.ItemType.VIDEO);
		}
	}
}
