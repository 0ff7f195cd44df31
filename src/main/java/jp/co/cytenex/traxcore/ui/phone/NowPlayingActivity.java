/*
 * Hosts the audio now-playing screen in a single pane and starts playback of the media URI the
 * activity was launched with. On every resume, startMediaPlayback inspects the launching intent.
 * An audio URI is recorded as non-video in PlayerStateInformator and played through
 * startMediaPlaying; any other intent is handed to NowPlayingHelper.changeNowPlayingActivity with
 * a video flag. startMediaPlaying turns the URI into a Media record from the app database, syncing
 * it from the Android MediaStore when it is missing, and otherwise falls back to the raw URI.
 * During onCreate, an intent extra can also send a shuffle request to PlaybackService.
 */
package jp.co.cytenex.traxcore.ui.phone;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.dao.VideoDao;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.player.NowPlayingFragment;
import jp.co.cytenex.traxcore.player.PlaybackService;
import jp.co.cytenex.traxcore.player.PlayerStateInformator;
import jp.co.cytenex.traxcore.player.utils.NowPlayingHelper;
import jp.co.cytenex.traxcore.player.video.utils.PlaybackStartup;
import jp.co.cytenex.traxcore.sync.ms.MediaStoreSyncService;
import jp.co.cytenex.traxcore.ui.SinglePaneActivity;
import jp.co.cytenex.traxcore.ui.UiNavigationHelper;

public class NowPlayingActivity extends SinglePaneActivity
{
	private final Logger log = new Logger(NowPlayingActivity.class.getSimpleName(), true);

	/**
	 * Check for @Extras and if exist, do shuffle on action.
	 */
	private void shuffleOnCallback()
	{
		// With no extras nothing is sent; extras without the flag default to false.
		Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			boolean shuffle_action_on = extras.getBoolean("shuffle_action_on", false);
			log.d("shuffleOnCallback: " + shuffle_action_on);

			// The intent is built whenever extras exist but is started only when the flag is true,
			// so the service receives shuffle_action_on set to true every time it is sent.
			Intent intent = new Intent(this, PlaybackService.class);
			intent.setAction("jp.co.cytenex.traxcore.player.PlaybackService.SHUFFLE_ACTION");
			intent.putExtra("shuffle_action_on", true);

			if (shuffle_action_on)
			{
				startService(intent);
			}
		}
	}

	@Override
	protected int getContentView()
	{
		return R.layout.activity_now_playing;
	}

	@Override
	public void onBackPressed()
	{
		finish();
		// Called after finish() so the roll-bottom animation replaces the default exit transition
		// of this activity.
		overridePendingTransition(R.anim.roll_bottom_in, R.anim.roll_bottom_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		log.d("onCreate");

		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.now_playing));

		// Runs in onCreate, before onResume calls startMediaPlayback, so the shuffle request is
		// sent before the playback start.
		shuffleOnCallback();

		// Window.setStatusBarColor exists only from API 21 (Lollipop), so older devices keep their
		// default status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();
			window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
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
		// Kept in mFragment because onKeyDown and onPrepareOptionsMenu use it; onKeyDown casts it
		// to NowPlayingFragment, which this assignment guarantees.
		mFragment = new NowPlayingFragment();
		return mFragment;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Volume keys only refresh the fragment's volume bar here; the event is still passed to
		// super and not consumed, so the default key handling is kept.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))
		{
			((NowPlayingFragment)mFragment).changeVolumeBarValue();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (UiNavigationHelper.isUpItem(item))
		{
			// Returns to the parent activity declared for this one and then applies the roll-right
			// transition.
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

		// remove additional bar, which is used for video playback only
		setCustomAdditionalActionBarVisibility(false);
		((NowPlayingFragment) getFragment()).onActivityPostCreated();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		log.d("Activity onPrepareOptionsMenu");

		// mFragment is null until onCreatePane runs; true is returned in every case so the menu is
		// always displayed.
		if (mFragment != null)
		{
			mFragment.onPrepareOptionsMenu(menu);
		}

		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Runs on every resume, so returning to this screen re-evaluates the launching intent.
		startMediaPlayback();
	}

	/**
	 * Start playback for audio, otherwise switch NowPlaying to NowVideoPlaying.
	 */
	public void startMediaPlayback()
	{
		// Only an intent whose data and type are judged audio starts playback here; everything
		// else ends in the activity switch below.
		if ((getIntent() != null) && Utils.isMimeTypeAudio(getIntent().getData(), getIntent().getType()) && (getIntent().getData() != null))
		{
			log.d("Starting audio playback ...");
			PlayerStateInformator.setVideo(this, false);
			startMediaPlaying(getIntent().getData());
			return;
		}

		boolean isVideo;

		if (Utils.isMimeTypeVideo(getIntent().getData(), getIntent().getType()))
		{
			// switch, if we open video file, but for next track it's not specified
			log.d("Switching to video playback ...");
			isVideo = true;
		}
		else
		{
			log.d("Switch, if actual track is video. Is video ? " + PlayerStateInformator.isVideo(this));
			// With neither an audio nor a video intent, the stored flag decides. For example,
			// reopening this screen with no data while the last track was video passes true and
			// moves to the video screen.
			isVideo = PlayerStateInformator.isVideo(this);
		}

		NowPlayingHelper.changeNowPlayingActivity(this, isVideo);
	}

	public void startMediaPlaying(Uri itemUri)
	{
		log.d("Start play uri: " + itemUri.toString());

		Media media = null;

		// uri without scheme is treated as a file path
		if (itemUri.getScheme() == null)
		{
			// Only the scheme is added and the path is kept, so the else branch below treats the
			// result as a file.
			itemUri = new Uri.Builder().scheme("file").path(itemUri.getPath()).build();
		}

		if (itemUri.getScheme().equals("content"))
		{
			// uri pointing to the MediaStore
			log.d("Uri to Android MediaStore ");

			String msIdString = itemUri.getLastPathSegment();
			Long msId = null;

			try
			{
				msId = Long.valueOf(msIdString);
			}
			catch (NumberFormatException e)
			{
				log.e("Can't get media msId from uri: " + itemUri.toString());
			}

			if (msId != null)
			{
				// The app database is searched by MediaStore id among audio types only.
				media = MediaDao.loadByMsIdAndAudioTypes(this, msId, VideoDao.VideoProjection.LIST_PROJECTION.getMediaProjection());

				if (media == null)
				{
					// sync media with our database
					log.d("Not found in our database, synchronizing...");

					// The sync can also return null, which leads to the raw-URI fallback below.
					media = MediaStoreSyncService.syncAudio(this, msId);
				}
			}
		}
		else
		{
			// must be file
			media = NowPlayingHelper.loadMediaToPlayback(getApplicationContext(), itemUri);
		}

		if (media != null)
		{
			// Load playback, so we don't have to go through MediaStore
			PlaybackStartup.directPlaybackStart(this, media.toUri());
		}
		else
		{
			// media is null, media was not found in DB or was not synchronized
			PlaybackStartup.directPlaybackStart(this, itemUri, MediaStore.ItemType.MUSIC);
		}
	}
}
