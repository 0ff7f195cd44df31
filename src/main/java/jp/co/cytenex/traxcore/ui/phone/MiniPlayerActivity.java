/*
 * Shows a mini player strip for the activities built on this class, with title, artist, artwork
 * and play, pause, next, previous and share controls. The controls send action intents to
 * PlaybackService, and playback state comes back through two broadcast receivers. The first
 * receiver lives from onCreate to onDestroy and keeps the strip, the play/pause buttons and the
 * recently played history in step with playback. The second is registered only between onResume
 * and onPause; it reacts to track-list loading and saving and opens the video screen. A
 * TrackListModel supplies the current track, and initPlayer reads it to fill and show the strip or
 * to hide it and ask the service to check. The views exist only after onPostCreate, so every view
 * update checks them for null first.
 */
package jp.co.cytenex.traxcore.ui.phone;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.app.menu.ContextMenuHelper;
import jp.co.cytenex.traxcore.db.dao.PlaylistItemsDao;
import jp.co.cytenex.traxcore.db.domain.PlaylistItem;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.db.store.PlaylistsStore;
import jp.co.cytenex.traxcore.db.utils.PlaylistHelper;
import jp.co.cytenex.traxcore.library.AddShareSongFragment;
import jp.co.cytenex.traxcore.library.PlaylistItemsFragment;
import jp.co.cytenex.traxcore.mdj.MdjImageLoader;
import jp.co.cytenex.traxcore.mdj.MdjJapaneseUtils;
import jp.co.cytenex.traxcore.player.DatabaseTrack;
import jp.co.cytenex.traxcore.player.PlaybackService;
import jp.co.cytenex.traxcore.player.Player;
import jp.co.cytenex.traxcore.player.Track;
import jp.co.cytenex.traxcore.player.TrackListModel;
import jp.co.cytenex.traxcore.player.utils.MiniPlayerBroadcastReceiver;
import jp.co.cytenex.traxcore.player.utils.PlayerViewHelper;
import jp.co.cytenex.traxcore.player.utils.SimplePlayingBroadcastReceiver;
import jp.co.cytenex.traxcore.res.DrawablesHelper;
import jp.co.cytenex.traxcore.storage.Storage;
import jp.co.cytenex.traxcore.ui.SinglePaneActivity;
import jp.co.cytenex.traxcore.ui.ViewInitHelper;

/**
 * Abstract base class: subclasses inherit the strip and both receivers through the lifecycle
 * methods overridden here, so their own overrides need to call super for registration and view
 * setup to happen.
 */
public abstract class MiniPlayerActivity extends SinglePaneActivity {

    private static final String BROADCAST_REGISTERED = "BROADCAST_REGISTERED";

    /**
     * Registered in onCreate and unregistered in onDestroy, so it keeps receiving while the
     * activity is paused.
     */
    protected SimplePlayingBroadcastReceiver mBroadcastReceiver;
    /**
     * Registered in onResume and unregistered in onPause; each resume creates a new instance.
     */
    protected SimplePlayingBroadcastReceiver mActualBroadcastReceiver;

    /**
     * Set by the service connection and cleared both on disconnect and in unbindService; null
     * while not bound.
     */
    PlaybackService mPlaybackService;

    private TrackListModel mTrackListModel;
    private ImageView mAlbumArt;
    private TextView mTitle;
    private TextView mArtist;
    private View mPlay;
    private View mPause;
    private View mShare;
    /**
     * One-element array holding the media id of the track last passed to the history update; the
     * share button builds its content URIs from it.
     */
    private long[] mCurrentmediaIds;
    private ContextMenuHelper mContextMenuHelper;

    private final Logger log = new Logger(MiniPlayerActivity.class.getSimpleName(), true);

    /**
     * Id of the recently played playlist, read from shared preferences in onCreate and on every
     * initPlayer call; -1 when the preference is absent.
     */
    private long mPlaylistIdRecently;

    /**
     * Set from the last non-null track given to updateTrackInfo; decides whether play or a tap on
     * the strip opens the video screen.
     */
    protected boolean mIsNowPlayingVideo = false;

    /**
     * On connect, matches the play/pause buttons to the media player; while playing it shows pause
     * and unbinds at once, so that binding lasts only for this check.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName className,
                                       final IBinder service) {
            log.i("onServiceConnected");
            mPlaybackService = ((PlaybackService.PlaybackServiceBinder)service).getService();

            // The buttons are created in onPostCreate, so a connection made before then leaves
            // them untouched.
            if (mPause != null && mPlay != null) {
                if (mPlaybackService.getMediaPlayer() != null && mPlaybackService.getMediaPlayer().isPlaying()) {
                    mPause.setVisibility(View.VISIBLE);
                    mPlay.setVisibility(View.INVISIBLE);
                    try {
                        // Unbinding throws IllegalArgumentException if the connection is no longer
                        // registered; the error is logged, not propagated.
                        unbindService(this);
                    } catch (IllegalArgumentException e) {
                        log.e(Log.getStackTraceString(e));
                    }
                } else {
                    mPlay.setVisibility(View.VISIBLE);
                    mPause.setVisibility(View.INVISIBLE);
                }
            }
        }

        public void onServiceDisconnected(final ComponentName className) {
            log.i("onServiceDisconnected");
            mPlaybackService = null;
        }
    };

    /**
     * Adds the track to the recently played playlist unless an item with the same title and artist
     * is already there, then trims the list when it is long. The cast means a track that is not a
     * DatabaseTrack throws ClassCastException.
     */
    private void addHistoryRecentlySong(Track track) {
        List<PlaylistItemsFragment.MediaListItem> mItems = new ArrayList<>();
        boolean containSong = false;
        DatabaseTrack databaseTrack = (DatabaseTrack)track;
        String mediaId = Long.toString(databaseTrack.getMediaId());
        Cursor cursor = PlaylistItemsDao.loadCursor(MiniPlayerActivity.this, mPlaylistIdRecently, PlaylistItemsDao.PlaylistItemsProjection.LIST_PROJECTION, null);
        // With no cursor, the track is added without the duplicate check.
        if (cursor == null) {
            mCurrentmediaIds = new long[] { databaseTrack.getMediaId()};
            addToPlaylist(mPlaylistIdRecently, mCurrentmediaIds);
            return;
        }
        PlaylistItem.PlaylistItemsIndexes indexes = new PlaylistItem.PlaylistItemsIndexes(cursor, PlaylistItemsDao.PlaylistItemsProjection.LIST_PROJECTION);
        if (cursor != null && cursor.moveToFirst()) {
            // All current playlist items are read into memory before the comparison.
            do {
                PlaylistItemsFragment.MediaListItem item =
                        new PlaylistItemsFragment.MediaListItem(cursor, indexes);
                mItems.add(item);
            } while (cursor.moveToNext());

            mCurrentmediaIds = new long[] { databaseTrack.getMediaId()};
            for (int i = 0; i < mItems.size(); i++) {
                // Duplicates are matched by title and artist text, not by media id, so the same
                // text under another id counts as already present.
                if (track.getTitle().equals( mItems.get(i).getTitle())
                        && track.getArtist().equals(mItems.get(i).getItem().getArtists())){
                    containSong = true;
                    break;
                }
            }
            if (!containSong) {
                addToPlaylist(mPlaylistIdRecently, mCurrentmediaIds);
            }
            //Add 15 as recently- size of playlist.
            if (mItems.size() > 15) {
                // The URI is built from that entry's additional id, so only that single playlist
                // row is removed.
                Uri uri = PlaylistsStore.Items.getMediaItemContentUri(mPlaylistIdRecently,
                        mItems.get(0).getAdditionalId());
                ContentResolver contentResolver = getContentResolver();
                contentResolver.delete(uri, null, null);
            }
        }
        cursor.close();
    }

    private void forceInitTrackListModel() {
        log.d("forceInitTrackListModel");
        mTrackListModel = new TrackListModel(this.getApplicationContext());
    }

    /**
     * Refreshes the strip from the model's current track. Without main storage it returns right
     * after reading the preference and leaves the strip as it is.
     */
    private void initPlayer() {
        mPlaylistIdRecently = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("recently_playlist", -1);
        if (!Storage.isMainStorageAvailable(getApplicationContext())) {
            return;
        }
        // When no current track is available yet, a local broadcast asks the service to check it
        // and the strip stays hidden; onTrackListSaved later runs initPlayer again.
        Track track = mTrackListModel.getCurrentTrackOrNull();
        if (track != null) {
            initPlayer(track);
        } else {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("jp.co.cytenex.traxcore.player.PlaybackService.CHECK_CURRENT_TRACK"));
            hideMiniPlayer();
            // getCurrentTrack runs off the main thread, and its result is only logged here.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    log.d("find current track in separate thread");
                    Track track = mTrackListModel.getCurrentTrack();
                    if (track != null) {
                        log.d("track found");
                    }
                    log.d("Looking for current track in separate thread - exit");
                }
            }).start();

        }
    }

    /**
     * Lazy creation shared by onCreate and getTrackListModel; an existing model is kept.
     */
    private void initTrackListModel() {
        if (mTrackListModel == null) {
            forceInitTrackListModel();
        }
    }

    /**
     * Shown while the track list loads: a placeholder title, an empty artist and the default
     * artwork.
     */
    private void updatePlayerViewLoading() {
        if (mTitle != null) {
            mTitle.setText(getResources().getString(R.string.track_list_loading));
        }
        if (mArtist != null) {
            mArtist.setText(null);
        }
        if (mAlbumArt != null) {
            mAlbumArt.setImageDrawable(DrawablesHelper.getDefaultAlbumArtwork(this));
        }
    }

    private void updatePlayerViewNoSelectedTrack() {
        if (mTitle != null) {
            mTitle.setText(getResources().getString(R.string.no_track_selected));
        }
        if (mArtist != null) {
            mArtist.setText(null);
        }
        if (mAlbumArt != null) {
            mAlbumArt.setImageDrawable(null);
        }
    }

    private void updateTrackInfo() {
        updateTrackInfo(mTrackListModel.getCurrentTrack());
    }

    /**
     * The history and the video flag are updated only for a non-null track.
     */
    private void updateTrackInfo(Track track) {
        if (track != null) {
            addHistoryRecentlySong(track);
            mIsNowPlayingVideo = track.isVideo();
        }
    }

    /**
     * Protected so subclasses can change how ids are added; the history update goes through this
     * method.
     */
    protected void addToPlaylist(long id, long[] ids) {
        PlaylistHelper.addToPlaylist(id, ids, MiniPlayerActivity.this);
    }

    /**
     * Binding lets onServiceConnected read the player state; called when the strip is set up and
     * whenever a state broadcast reports playing.
     */
    public void bindService() {
        this.bindService(new Intent(this, PlaybackService.class),
                mServiceConnection, 1);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_mini_player;
    }

    /**
     * Next, previous, play and pause all send an action intent to PlaybackService instead of
     * calling the bound service, so they work while unbound.
     */
    protected View.OnClickListener getOnNextClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                startService("jp.co.cytenex.traxcore.player.PlaybackService.NEXT_ACTION");
            }
        };
    }

    protected View.OnClickListener getOnPlayClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The toggle is sent first; if the last track seen was a video, the video screen
                // also opens.
                startService("jp.co.cytenex.traxcore.player.PlaybackService.TOGGLEPAUSE_ACTION");
                if (isNowPlaingVideo()) {
                    Intent intent = new Intent(MiniPlayerActivity.this, NowVideoPlayingActivity.class);
                    MiniPlayerActivity.this.startActivity(intent);
                }
            }
        };
    }

    /**
     * A tap on the info area starts the service and opens the full player. For video it sends a
     * play/pause broadcast and opens the video screen; otherwise it opens the now playing screen.
     * Both use the roll-top animation.
     */
    protected View.OnClickListener getOnPlayerClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                startService();
                Intent intent;
                if (isNowPlaingVideo()) {
                    startService();
                    LocalBroadcastManager.getInstance(MiniPlayerActivity.this).sendBroadcast(new Intent("jp.co.cytenex.traxcore.player.PlaybackService.PLAY_AND_PAUSE_ACTION"));
                    intent = new Intent(MiniPlayerActivity.this, NowVideoPlayingActivity.class);
                } else {
                    intent = new Intent(MiniPlayerActivity.this, NowPlayingActivity.class);
                }
                MiniPlayerActivity.this.startActivity(intent);
                MiniPlayerActivity.this.overridePendingTransition(R.anim.roll_top_in, R.anim.roll_top_out);
            }
        };
    }

    protected View.OnClickListener getOnPreviousClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                startService("jp.co.cytenex.traxcore.player.PlaybackService.PREVIOUS_ACTION");
            }
        };
    }

    /**
     * Creates the model on first access, so callers always receive a model.
     */
    public TrackListModel getTrackListModel() {
        initTrackListModel();
        return mTrackListModel;
    }

    /**
     * Hides the strip and hands the volume keys back to the default stream; showMiniPlayer undoes
     * both.
     */
    public void hideMiniPlayer() {
        log.i("hideMiniPlayer");

        setCustomAdditionalActionBarVisibility(false);
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    /**
     * Active only while resumed: it reacts to track-list loading and saving and opens the video
     * screen when the next track is a video.
     */
    public void initActualBroadcastReceiver() {
        mActualBroadcastReceiver = new MiniPlayerBroadcastReceiver(this) {
            @Override
            public void onLastSongPlayedAction() {

            }

            @Override
            public void onNextTrackStartAction() {
                // Here intent is the broadcast held by the receiver; the local variable of the
                // same name below is the new activity intent.
                boolean isVideo = intent.getBooleanExtra("is_video", false);
                log.d("ON NEXT TRACK START RECEIVE - is video_? " + isVideo);
                if (isVideo) {
                    Intent intent = new Intent(MiniPlayerActivity.this, NowVideoPlayingActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onPlaybackDestroyed() {
                //Do nothing
            }

            @Override
            public void onPreviousTrackStartAction() {

            }

            @Override
            public void onStateChangeAction(Player.PlayerState state, boolean isPlaying, boolean doNotifyChanges) {
            }

            @Override
            public void onTrackListLoading() {
                log.i("onTrackListLoading");
                updatePlayerViewLoading();
            }

            @Override
            public void onTrackListSaved() {
                log.i("updateTracklistModel");
                // The model is rebuilt before initPlayer so that the current track is read from
                // the saved list.
                forceInitTrackListModel();
                initPlayer();
            }

            @Override
            public void updateTrackListModel() {
                log.i("updateTracklistModel");
                forceInitTrackListModel();
            }
        };
        mActualBroadcastReceiver.registerReceiver();
    }

    /**
     * Stays registered for the activity's whole life and updates the strip, history and play/pause
     * buttons from playback broadcasts.
     */
    public void initBroadcastReceiver() {
        mBroadcastReceiver = new MiniPlayerBroadcastReceiver(this) {
            @Override
            public void onLastSongPlayedAction() {
                log.i("onLastSongPlayedAction");
            }

            @Override
            public void onNextTrackStartAction() {
                updateTrackInfo();
            }

            @Override
            public void onPlaybackDestroyed() {
                log.i("onPlaybackDestroyed");
            }

            @Override
            public void onPreviousTrackStartAction() {
                updateTrackInfo();
            }

            @Override
            public void onStateChangeAction(Player.PlayerState state, boolean isTrackChanged, boolean doNotifyChanges) {
                // On a track change the current track is read from the model, so onCreate must
                // create the model before this receiver is registered.
                if (isTrackChanged) {
                    Track track = mTrackListModel.getCurrentTrack();
                    if (track != null) {
                        updatePlayerView(track);
                        updateTrackInfo(track);
                    }
                }

                if (state != null) {
                    if (mPause != null && mPlay != null) {
                        // The buttons follow state.isPlaying whether or not the track changed; a
                        // null state leaves them as they are.
                        PlayerViewHelper.setPlayPauseButtonVisibility(mPlay, mPause, state.isPlaying());
                    }
                    if (state.isPlaying()) {
                        // Binding while playing makes onServiceConnected run its state check
                        // again.
                        bindService();
                    }
                }
            }
        };
        mBroadcastReceiver.registerReceiver();
    }

    /**
     * The views and history are filled first, then the strip is shown and the service is bound to
     * get the play/pause state.
     */
    void initPlayer(Track track) {
        updatePlayerView(track);
        updateTrackInfo(track);
        showMiniPlayer();
        bindService();
    }

    public boolean isNowPlaingVideo() {
        return this.mIsNowPlayingVideo;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.i("onCreate");
        // The model must exist before the receiver is registered, because the receiver's state
        // callback reads it.
        initTrackListModel();
        initBroadcastReceiver();

        mContextMenuHelper = new ContextMenuHelper();

        //Recently playlist init
        mPlaylistIdRecently = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("recently_playlist", -1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Opening a context menu hides the strip; it comes back on the next initPlayer that finds
        // a current track.
        hideMiniPlayer();
    }

    @Override
    public void onDestroy() {
        log.i("onDestroy");
        // Pairs with the registration in onCreate.
        mBroadcastReceiver.unregisterReceiver();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        log.i("onPause");
        super.onPause();

        // Pairs with the registration in onResume; the service binding is then dropped, and the
        // not-bound case is tolerated.
        mActualBroadcastReceiver.unregisterReceiver();
        unbindService();
    }

    /**
     * The strip's views are built here, after the base class setup, so they are still null during
     * onCreate and earlier updates skip them.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final View inflatedView =
                getLayoutInflater().inflate(R.layout.viewgroup_mini_player, null);
        ViewInitHelper.initOnClick(this, inflatedView,
                R.id.info, getOnPlayerClickListener());
        mTitle = ViewInitHelper.init(this, inflatedView, R.id.title, TextView.class);
        mArtist = ViewInitHelper.init(this, inflatedView, R.id.details, TextView.class);
        mAlbumArt = ViewInitHelper.init(this, inflatedView, R.id.album_art, ImageView.class);
        // Only one of play and pause is visible at a time. Each control shows a toast naming its
        // action on long click.
        mPlay = ViewInitHelper.initOnClicks(this, inflatedView, R.id.play,
                getOnPlayClickListener(), ViewInitHelper.getLongClickToastDisplayer(this, R.string.play), false);
        mPause = ViewInitHelper.initOnClicks(this, inflatedView, R.id.pause,
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        startService("jp.co.cytenex.traxcore.player.PlaybackService.TOGGLEPAUSE_ACTION");
                    }
                }, ViewInitHelper.getLongClickToastDisplayer(this, R.string.pause), false);
        // Share opens a dialog with content URIs for the id recorded by the last history update.
        mShare = ViewInitHelper.initOnClicks(this, inflatedView, R.id.share_song,
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        Uri[] uris = MediaStore.getItemsContentUris(mCurrentmediaIds);
                        AddShareSongFragment dialog = AddShareSongFragment.newInstance(MiniPlayerActivity.this, uris);
                        dialog.show(MiniPlayerActivity.this.getSupportFragmentManager(), "add_share_song");
                    }
                }, ViewInitHelper.getLongClickToastDisplayer(this, R.string.share_song), false);
        ViewInitHelper.initOnClicks(this, inflatedView, R.id.next,
                getOnNextClickListener(), ViewInitHelper.getLongClickToastDisplayer(this, R.string.next), false);
        ViewInitHelper.initOnClicks(this, inflatedView, R.id.previous,
                getOnPreviousClickListener(), ViewInitHelper.getLongClickToastDisplayer(this, R.string.previous), false);

        // The inflated strip goes to the base class, which shows it in its additional action bar
        // area.
        setCustomAdditionalActionBar(inflatedView);
    }

    @Override
    public void onResume() {
        log.i("onResume");
        super.onResume();
        // initPlayer runs before the per-resume receiver is registered.
        initPlayer();
        initActualBroadcastReceiver();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Routes the hardware volume keys to the music stream while the strip is visible.
     */
    public void showMiniPlayer() {
        setCustomAdditionalActionBarVisibility(true);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    protected void startService() {
        startService(new Intent(getApplicationContext(), PlaybackService.class));
    }

    /**
     * The action string tells PlaybackService which command to run; startService() sends the same
     * explicit intent with no action.
     */
    protected void startService(final String action) {
        final Intent intent = new Intent(getApplicationContext(), PlaybackService.class);
        intent.setAction(action);
        startService(intent);
    }

    /**
     * Returning to normal mode refreshes the strip and shows it when a current track exists.
     */
    @Override
    public void switchToNormalMode() {
        super.switchToNormalMode();
        initPlayer();
    }

    /**
     * Unbinding when not bound throws IllegalArgumentException, which is logged as a warning; the
     * service reference is cleared in every case.
     */
    public void unbindService() {
        log.i("unbindService");

        try {
            unbindService(mServiceConnection);
        } catch (IllegalArgumentException ex) {
            log.w("Sevice wasn't connected!");
        } finally {
            mPlaybackService = null;
        }
    }

    /**
     * A null track changes nothing. Title and artist pass through
     * MdjJapaneseUtils.toFullWidthKatakana before display, and the artwork loads into the album
     * art view through a thumbnail loader.
     */
    protected void updatePlayerView(Track track) {
        if (track != null) {
            if (mTitle != null) {
                mTitle.setText(MdjJapaneseUtils.toFullWidthKatakana(track.getTitle()));
            }
            if (mArtist != null) {
                mArtist.setText(MdjJapaneseUtils.toFullWidthKatakana(track.getArtist()));
            }
            if (mAlbumArt != null) {
                track.setAlbumArtwork(this, mAlbumArt, MdjImageLoader.createThumbnailLoader(this));
            }
        }
    }

}
