/*
 * Runs media playback as a long-lived, bindable Android service. It owns one Player and one
 * TrackList and drives them from start intents, local command broadcasts, system broadcasts,
 * audio-focus changes and direct calls from bound clients. Most paths end in play, pause,
 * nextTrack or previousTrack, which then refresh the remote control client, the notification and
 * the home-screen widgets. Playback state is also written to shared preferences so widgets can
 * read it without binding. A delayed handler message stops the service after an idle minute. Video
 * needs a surface, holder and display from initVideoPlayback before prepareVideoToPlay can build
 * its player.
 */
package jp.co.cytenex.traxcore.player;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.BitmapUtils;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.MediaMonkey;
import jp.co.cytenex.traxcore.PlaybackNotification;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.StoreClient;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.db.dao.PlaylistItemsDao;
import jp.co.cytenex.traxcore.db.domain.PlaylistItem;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.db.store.PlaylistsStore;
import jp.co.cytenex.traxcore.db.utils.PlaylistHelper;
import jp.co.cytenex.traxcore.library.PlaylistItemsFragment;
import jp.co.cytenex.traxcore.mdj.MdjDialog;
import jp.co.cytenex.traxcore.player.Player.PlayerState;
import jp.co.cytenex.traxcore.player.tracklist.SynchronizedArrayList;
import jp.co.cytenex.traxcore.player.tracklist.TracksAddable;
import jp.co.cytenex.traxcore.player.tracklist.TracksBatchAddable;
import jp.co.cytenex.traxcore.player.video.utils.VideoUtils;
import jp.co.cytenex.traxcore.res.DrawablesHelper;
import jp.co.cytenex.traxcore.storage.StorageUtils;
import jp.co.cytenex.traxcore.ui.BaseService;
import jp.co.cytenex.traxcore.ui.UIUtils;
import jp.co.cytenex.traxcore.widget.PlayerWidgetModel;
import jp.co.cytenex.traxcore.widget.PlayerWidgetProviderCompact;
import jp.co.cytenex.traxcore.widget.PlayerWidgetProviderFull;
import jp.co.cytenex.traxcore.widget.PlayerWidgetProviderTiny;

/**
 * Provides persistent audio/video playback service for the whole application via
 * a bindable Service class.
 */
public class PlaybackService extends BaseService implements MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, StoreClient.DrmEventListener {

    /**
     * Action strings for command intents and result broadcasts, each the class name plus a suffix.
     * The commands added to the filter in onCreate arrive through mIntentReceiver, while
     * PLAY_ACTION and ADD_ACTION are handled only as start intents in parseIntent.
     */
    public final static String PREF_FILE = "jp.co.cytenex.traxcore.player.PlaybackService";
    public final static String PLAY_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.PLAY_ACTION";
    public final static String PAUSE_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.PAUSE_ACTION";
    public final static String STOP_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.STOP_ACTION";
    public final static String NEXT_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.NEXT_ACTION";
    public final static String PREVIOUS_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.PREVIOUS_ACTION";
    public final static String REAL_PREVIOUS_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.REAL_PREVIOUS_ACTION";
    public final static String TOGGLEPAUSE_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.TOGGLEPAUSE_ACTION";
    public final static String PLAY_AND_PAUSE_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.PLAY_AND_PAUSE_ACTION";
    public final static String PLAY_IF_PAUSED_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.PLAY_IF_PAUSED_ACTION";
    public final static String REPEAT_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.REPEAT_ACTION";
    public final static String SHUFFLE_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.SHUFFLE_ACTION";
    public final static String FASTFORWARD_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.FASTFORWARD_ACTION";
    public final static String REWIND_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.REWIND_ACTION";
    public final static String ADD_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.ADD_ACTION";
    public final static String STATE_CHANGE_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.PLAYBACK_STATE_CHANGE_ACTION";
    public final static String PLAY_FILE_ERROR_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.PLAY_FILE_ERROR_ACTION";
    public final static String UNSUPPORTED_FORMAT = "jp.co.cytenex.traxcore.player.PlaybackService.UNSUPPORTED_FORMAT";
    public final static String NEXT_TRACK_START_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.NEXT_TRACK_START_ACTION";
    public final static String PREVIOUS_TRACK_START_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.PREVIOUS_TRACK_START_ACTION";
    public final static String NO_NEXT_TRACK_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.NO_NEXT_TRACK_ACTION";
    public final static String NO_PREVIOUS_TRACK_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.NO_PREVIOUS_TRACK_ACTION";
    public final static String LAST_SONG_PLAYED_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.LAST_SONG_PLAYED_ACTION";
    public final static String REFRESH_NOTIFICATION_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.REFRESH_NOTIFICATION_ACTION";
    public final static String REFRESH_WIDGETS_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.REFRESH_WIDGETS_ACTION";
    public final static String DISPLAY_MESSAGE_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.DISPLAY_MESSAGE_ACTION";
    public static final String CHECK_CURRENT_TRACK = "jp.co.cytenex.traxcore.player.PlaybackService.CHECK_CURRENT_TRACK";
    public static final String ADVANCE_30S_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.ADVANCE_30S";
    public static final String ADVANCE_90S_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.ADVANCE_90S";
    public static final String REWIND_30S_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.REWIND_30S";
    public static final String REWIND_90S_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.REWIND_90S";
    public static final String VOLUME_DOWN_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.VOLUME_DOWN";
    public static final String VOLUME_UP_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.VOLUME_UP";
    public final static String PLAYBACK_DESTROYED = "jp.co.cytenex.traxcore.player.PlaybackService.PLAYBACK_DESTROYED";

	public final static String TRACK_CHANGED = "track_changed";
	public final static String PLAYBACK_STATE = "playing";

    /**
     * Default-preferences key of the persisted mute flag; onCreate reapplies it, so mute survives
     * a restart of the service.
     */
    private static final String IS_MUTE_VOLUME_KEY = "is_mute_volume_key";

    // Widget
    public static final String TACK_LIST_EMPTY = "track_list_empty";
    /**
     * Keys written into the PREF_FILE preferences by updateWidgets so widget providers can redraw
     * from stored state: STATE_REPEAT holds the repeat type's integer and TRACK_LIST_LOADING_COUNT
     * the number of tracks loaded so far.
     */
    public static final String STATE_SHUFFLE = "state_shuffle";
    public static final String STATE_PLAYER = "state_player";
    public static final String STATE_REPEAT = "state_repeat";
    public static final String TRACK_LIST_LOADING = "jp.co.cytenex.traxcore.player.PlaybackService.TRACK_LIST_LOADING";
    public static final String TRACK_LIST_LOADING_COUNT = "jp.co.cytenex.traxcore.player.PlaybackService.TRACK_LIST_LOADING_COUNT";
    public static final String MESSAGE = "message";
    public static final String PLAY_ERROR_MSG = "play_error_msg";

    /**
     * Default-preferences keys of the resume point: the current track serialized by toProperty and
     * its position in milliseconds; getStoredCurrentPlayerPosition returns the position only when
     * the stored track string matches the current track.
     */
    public final static String CURRENT_PLAYBACK_TRACK = "jp.co.cytenex.traxcore.player.PlaybackService.CURRENT_PLAYBACK_TRACK";
    public final static String CURRENT_PLAYBACK_POSITION = "jp.co.cytenex.traxcore.player.PlaybackService.CURRENT_PLAYBACK_POSITION";
    public final static String STARTUP_ACTION = "startup_action";

    public static final String TRACK_LIST_SAVED = "jp.co.cytenex.traxcore.player.PlaybackService.TRACK_LIST_SAVED";

    /**
     * Volume change broadcast of the system and its stream type extra
     */
    public static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
    /**
     * Only changes to the music stream reach onChangeDeviceVolume; other stream types in this
     * broadcast are ignored.
     */
    public static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    public static final String TRACK_CONTAINER_EXTRA = "track_container_extra";
    public static final String URI_ARRAY_EXTRA = "uri_array_extra";
    public final static String URI_LIST_EXTRA = "uri_list_extra";
    public final static String TRACK_LIST_EXTRA = "track_list_extra";
    public final static String TRACK_LIST_SELECTED_TRACK_EXTRA = "track_to_play_extra";
    public final static String TRACK_ARRAY_EXTRA = "track_array_extra";
    public final static String FILE_PATH = "file_path";
    public final static String IS_VIDEO = "is_video";

    /**
     * Boolean extra of NEXT_ACTION that selects nextTrackFromNotification, which wraps to the
     * first track at the end of the list instead of stopping.
     */
    public static final String NOTIFICATION_NEXT_BUTTON = "notification_next_button";

    /**
     * Boolean extra of REFRESH_NOTIFICATION_ACTION: when set and nothing is playing, the receiver
     * only drops foreground state instead of rebuilding the notification.
     */
    public static final String HIDE_NOTIFICATION_IF_PAUSED = "hide_notification_immediately";

    /**
     * BEFORE_CURRENT is read by doAddAction only when present, and its value chooses where the
     * batch of tracks is placed relative to the current one.
     */
    public static final String BEFORE_CURRENT = "before_current";
    public static final String CLEAR_TRACKLIST = "clear_tracklist";
    public static final String CLEAR_VIDEO_STATE = "clear_video_state";

    /**
     * SHUFFLE_ACTION_ON shuffles the URI added by doPlayAction, forces shuffle on in doAddAction
     * and shuffleAction; MDJ_ONLY and ADD_ALL configure the track list when a URI is played.
     */
    public static final String SHUFFLE_ACTION_ON = "shuffle_action_on";
    public static final String MDJ_ONLY = "mdj_only";
    public static final String ADD_ALL = "add_all";

    /**
     * Broadcasts of the platform desk clock; mIntentGlobalReceiver pauses on an alert and resumes
     * on dismiss, snooze or done only if that alert paused playback.
     */
    public static final String ALARM_DESK_ALERT_ACTION = "com.android.deskclock.ALARM_ALERT";
    public static final String ALARM_DESK_DISMISS_ACTION = "com.android.deskclock.ALARM_DISMISS";
    public static final String ALARM_DESK_DONE_ACTION = "com.android.deskclock.ALARM_DONE";
    public static final String ALARM_DESK_SNOOZE_ACTION = "com.android.deskclock.ALARM_SNOOZE";

    public final static String MUTE_ACTION = "jp.co.cytenex.traxcore.player.PlaybackService.MUTE";

    public static final String CONTENT_ID = "content_id";

    private final static Logger log = new Logger(PlaybackService.class.getSimpleName(), true);

    /**
     * Set in onCreate and cleared at the end of onDestroy, so it tells whether an instance of the
     * service exists in this process.
     */
    private static Boolean sStarted = false;

    /**
     * One minute in milliseconds before StopHandler tries to stop the service; start commands,
     * pause, unbind and a video prepared without surfaces each schedule this delay.
     */
    private static final int IDLE_DELAY = 60000;

    /**
     * Milliseconds into a track beyond which the previous command restarts the current track
     * instead of going back; see previousTrack(boolean).
     */
    private static final int PREVIOUS_TRACK_LIMIT = 5000;
    
    /**
     * Id of the playback notification posted by showNotification; onCreate starts foreground with
     * a separate, clock-derived id.
     */
    public final static int NOTIFICATION_ID = 1;

    private AudioManager mAudioManager;
    private Player mPlayer;
    private TrackList mTrackList;
    NotificationManager mNotificationManager;

    private SharedPreferences mPrefs;
    private Handler mDelayedStopHandler;

    private ActionHelper mActionHelper;

    /**
     * Following track whose player prepareNextTrack prepared in advance; play reuses that player
     * when this track becomes current and releases it when another track is played instead.
     */
    private Track mPreparedTrack;
    /**
     * Video track last prepared by prepareVideoToPlay; destroyVideoPlayer resets it to null.
     */
    private Track mPreparedVideoTrack;

    /**
     * Lock-screen and remote transport control, created once in onCreate; play fills in its
     * metadata and updateWidgets keeps its playing or paused state in step.
     */
    RemoteControlClientCompat mRemoteControlClientCompat;

    // Values for if player is paused
    private boolean mPausePrev = false;

    /**
     * True after a system volume change unmuted the player; the next headset plug or unplug mutes
     * again and clears it.
     */
    private boolean mMutePrev = false;

    private Display mCurrentDisplay;
    private SurfaceHolder mSurfaceHolder;
    private SurfaceView mSurfaceView;

    /**
     * Requested video state: playAndPause sets PAUSED and videoOnPause stores the player state.
     * When it is non-null prepareVideoToPlay proceeds even if play is not waiting, and onPrepared
     * pauses right after starting when it is PAUSED.
     */
    private Player.PlayerState mVideoState;

    private MuteChangeListener mMuteChangeListener;

    /**
     * Id of the top ranking playlist, re-read from default preferences (key top_ranking_playlist,
     * default -1) at each track completion.
     */
    private long mPlaylistIdTopRanking;

    /**
     * True while ActionHelper waits for the track list loader to reach a requested track; stored
     * by updateWidgets so widgets can show a loading state.
     */
    private boolean mTrackListLoading;

    private final IBinder mBinder = new PlaybackServiceBinder();
    /**
     * Latest start id from onStartCommand; StopHandler passes it to stopSelfResult so the stop
     * succeeds only when no newer start command has arrived.
     */
    private int mServiceStartId = -1;
    /**
     * True between onBind or onRebind and onUnbind; StopHandler refuses to stop the service while
     * it is set.
     */
    private boolean mServiceInUse = false;
    /**
     * Set by play when the current track cannot be played yet, such as a video without a surface;
     * prepareVideoToPlay only proceeds when this or mVideoState is set.
     */
    private boolean mWaitingForPlay = false;

    /**
     * Reports the static sStarted flag and logs which way it is.
     */
    public static Boolean isStarted(Context context) {
        if (sStarted) {
            log.d("Service is running");
        } else {
            log.d("Service is not running");
        }
        return sStarted;
    }

    /**
     * Handler behind the idle timeout; it holds the service through a WeakReference so a pending
     * delayed message does not keep the service object reachable.
     */
    private static class StopHandler extends Handler {

        private final WeakReference<PlaybackService> mService;

        public StopHandler(PlaybackService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            log.d("Delayed stop of service");
            // No stop while the player reports it cannot be stopped or a client is bound; a later
            // unbind, pause or start command schedules another attempt.
            if (mService.get().mPlayer != null &&
                (!mService.get().mPlayer.canBeStopped() || mService.get().mServiceInUse)) {
                log.d("Service still cannot be stopped");
                return;
            }
            log.d("Stropping service..." + mService.get().mServiceStartId);
            // stopSelfResult with the last start id stops the service only if that id is the most
            // recent start; otherwise it returns false and the service keeps running.
            if (mService.get().stopSelfResult(mService.get().mServiceStartId)) {
                log.d("Service stopped " + mService.get().mServiceStartId);
            }
        }
    }

    /**
     * Cached notification text colour check, null until getIsNotificationTextDark first computes
     * it.
     */
    private Boolean mIsNotificationTextDark;
    TrackListModel mTrackListModel = null;

    /**
     * Enters the foreground at once with a minimal notification. It then loads the track list
     * through TrackListModel, registers the command and system receivers, hooks media buttons and
     * the remote control client, arms the idle stop and reapplies the saved mute flag.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        log.d("onCreate");

        // Foreground id from the clock in the range 0 to 9999, e.g. a millisecond time ending in
        // 12345 gives 2345; later notifications use NOTIFICATION_ID instead.
        int channelId = (int) (System.currentTimeMillis() % 10000);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String channelName = "";
        // Notification channels exist from Android 8.0 on; below that channelName stays empty and
        // the builder's channel id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelName = createNotificationChannel(mNotificationManager);
        }

        Notification notification = new NotificationCompat.Builder(this, channelName)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();

        // Foreground state is taken before the slower track list load below.
        startForeground(channelId, notification);

        sStarted = true;
        mDelayedStopHandler = new StopHandler(this);

        log.d("create TrackListModel start");
        // mTrackList comes from this model, so the later cancelLoading calls on the list and on
        // the model refer to the same loading.
        mTrackListModel = new TrackListModel(getApplicationContext());
        mTrackList = mTrackListModel.getTrackList();
        log.d("create TrackListModel end");

        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction(NEXT_ACTION);
        commandFilter.addAction(PREVIOUS_ACTION);
        commandFilter.addAction(PAUSE_ACTION);
        commandFilter.addAction(TOGGLEPAUSE_ACTION);
        commandFilter.addAction(PLAY_IF_PAUSED_ACTION);
        commandFilter.addAction(REPEAT_ACTION);
        commandFilter.addAction(SHUFFLE_ACTION);
        commandFilter.addAction(FASTFORWARD_ACTION);
        commandFilter.addAction(REWIND_ACTION);
        commandFilter.addAction(STOP_ACTION);
        commandFilter.addAction(REFRESH_NOTIFICATION_ACTION);
        commandFilter.addAction(REFRESH_WIDGETS_ACTION);
        commandFilter.addAction(PLAY_AND_PAUSE_ACTION);
        commandFilter.addAction(DISPLAY_MESSAGE_ACTION);
        commandFilter.addAction(TRACK_LIST_SAVED);
        commandFilter.addAction(CHECK_CURRENT_TRACK);
        commandFilter.addAction(MediaMonkey.ACTION_QUIT_APP);
        commandFilter.addAction(ADVANCE_30S_ACTION);
        commandFilter.addAction(ADVANCE_90S_ACTION);
        commandFilter.addAction(REWIND_30S_ACTION);
        commandFilter.addAction(REWIND_90S_ACTION);
        commandFilter.addAction(MUTE_ACTION);
        commandFilter.addAction(VOLUME_DOWN_ACTION);
        commandFilter.addAction(VOLUME_UP_ACTION);
        commandFilter.addAction(REAL_PREVIOUS_ACTION);
        commandFilter.addAction("jp.co.cytenex.traxcore.TIMER_PAUSE_MUSIC_ACTION");

        // The Save variants come from BaseService; commands arrive through mIntentReceiver and
        // system broadcasts through mIntentGlobalReceiver.
        registerReceiverSave(mIntentReceiver, commandFilter);

        IntentFilter commandGlobalFilter = new IntentFilter();
		commandGlobalFilter.addAction(VOLUME_CHANGED_ACTION);
        commandGlobalFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        commandGlobalFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		commandGlobalFilter.addAction(ALARM_DESK_ALERT_ACTION);
		commandGlobalFilter.addAction(ALARM_DESK_DISMISS_ACTION);
		commandGlobalFilter.addAction(ALARM_DESK_DONE_ACTION);
		commandGlobalFilter.addAction(ALARM_DESK_SNOOZE_ACTION);

        registerGlobalReceiverSave(mIntentGlobalReceiver, commandGlobalFilter);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        
        ComponentName mediaButtonReceiverComponent = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        
        //need to register to work play button and remote control 
        mAudioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName()));
        
        // Created once, with a pending broadcast to MediaButtonIntentReceiver so lock-screen and
        // remote buttons reach that receiver.
        if(mRemoteControlClientCompat == null) {
            
            // Create the RemoteControlClient
	        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
	        mediaButtonIntent.setComponent(mediaButtonReceiverComponent);

            mRemoteControlClientCompat = new RemoteControlClientCompat(PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0));

            RemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
        }

        // Arms the idle stop so a service started without any command stops itself after a minute
        // if nothing binds or plays.
        Message msg = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);

        // Reapplies the persisted mute flag; at this point no player exists yet, so only the track
        // list receives it.
        setMuteVolume(getMuteVolumeSettings());
    }

    /**
     * Creates the silent foreground channel: built with high importance, then set to low, private
     * on the lock screen and without sound; the returned id is passed to the notification builder.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager mNotificationManager) {
        String channelId = "my_channel_01";
        String channelName = "My Foreground Service";
        NotificationChannel channel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setImportance(NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setSound(null, null);
        mNotificationManager.createNotificationChannel(channel);
        return channelId;
    }

    /**
     * Handles PLAY_ACTION by replacing the queue. It saves the bookmark of what was playing, drops
     * the stored resume point, cancels an unfinished load and empties the list, then fills it from
     * the intent's URI, track list extra or URI array, in that order of preference. The listener
     * set here exists only during these add calls: list changes prepare the next track, a new
     * current track starts playback, and a failed add broadcasts the last-song action and stops.
     * The finally block removes it and resets add-all, so later list changes do not trigger these
     * callbacks.
     */
    protected boolean doPlayAction(Intent intent) {
        log.d("doPlayAction");

        storeBookmark();
        clearPlaybackCurrentPosition(getApplicationContext());

        if (mTrackList == null) {
            mTrackList = new TrackList(getApplicationContext());
        }

        // The loader is stopped first so it does not keep adding old tracks into the list being
        // cleared.
        if (mTrackListModel != null && !mTrackList.isLoaded()) {
            mTrackListModel.cancelLoading();
        }

        mTrackList.clear();
        mTrackList.setAddAll(false);
        log.d("doPlayAction tracklist cleared");
        try {
            mTrackList.setOnTracklistChangeListener(new TrackList.OnTracklistChangeListener() {
                @Override
                public void onTrackListChange(SynchronizedArrayList<Track> list) {
                    prepareNextTrack();
                }
        
                @Override
                public void onRemoved(int index) {
                }
        
                @Override
                public void onCurrentTrackChange(Track track) {
                    log.d("onCurrentTrackChange ");
                    if (null != track) {
                        log.d("onCurrentTrackChange " + track.getClass().getSimpleName());
                    }
                    play();
                }

                @Override
                public void onAddingFailed() {
                    BroadcastSender.sendLastSongPlayedAction(PlaybackService.this);
                    stop();
                }
            });

            boolean shuffle = intent.getBooleanExtra(SHUFFLE_ACTION_ON, false);

            if (intent.getData() != null) {
                MediaStore.ItemType type = null;

                // type stays null unless the intent carries one; with ADD_ALL present it falls
                // back to MUSIC.
                if (intent.hasExtra("type")) {
                    int typeNo = intent.getIntExtra("type", MediaStore.ItemType.MUSIC.get());
                    type = MediaStore.ItemType.getType(typeNo);
                }

                // With ADD_ALL present, its value and the MDJ_ONLY and chaku_song extras configure
                // the list (missing booleans read as false); without it add-all is switched off.
                if (intent.hasExtra(ADD_ALL)) {
                    boolean addAll = intent.getBooleanExtra(ADD_ALL, false);
                    boolean mdj = intent.getBooleanExtra(MDJ_ONLY, false);
                    boolean chaku = intent.getBooleanExtra("chaku_song", false);
                    mTrackList.setAddAll(addAll);
                    mTrackList.setMDJOnly(mdj);
                    mTrackList.setChakusong(chaku);

                    if (type == null) {
                        type = MediaStore.ItemType.MUSIC;
                    }
                } else {
                    mTrackList.setAddAll(false);
                }

                // Shuffle-all is on for this one add only and is reset right after it.
                mTrackList.setShuffleAll(shuffle);
                mTrackList.add(intent.getData(), type, true);
                mTrackList.setShuffleAll(false);
            } else if (intent.getParcelableArrayListExtra(TRACK_LIST_EXTRA) != null) {
                List list = intent.getParcelableArrayListExtra(TRACK_LIST_EXTRA);
                log.d("TRACK_LIST_EXTRA size: " + list.size());

                // Index within the passed list of the track to start with; 0, the first, when the
                // extra is missing.
                int position = intent.getIntExtra(TRACK_LIST_SELECTED_TRACK_EXTRA, 0);

                mTrackList.add(new TracksAddable(list, position));
            } else if (intent.getParcelableArrayExtra(URI_ARRAY_EXTRA) != null) {
                Uri[] uriList = Utils.parcelableToUriArray(intent.getParcelableArrayExtra(URI_ARRAY_EXTRA));
                mTrackList.add(uriList, true);
            }
        } finally {
            mTrackList.setOnTracklistChangeListener(null);
            mTrackList.setAddAll(false);
            log.d("doPlayAction exit");
        }

        return true;
    }

    /**
     * Handles ADD_ACTION by appending without clearing. The URI or file path check and the URI
     * array, URI list or track list check are separate, so one intent can add from both; within
     * the second group only the first present extra is used. With SHUFFLE_ACTION_ON, shuffle is
     * switched on first and widgets refreshed.
     */
    protected boolean doAddAction(Intent intent) {
        if (mTrackList == null) {
            mTrackList = new TrackList(this);
        }

        if (intent.getBooleanExtra(SHUFFLE_ACTION_ON, false)) {
            mTrackList.setShuffle(true);
            log.d("SHUFFLE_ACTION_ON ");
            updateWidgets();
        }

        if (intent.getData() != null) {
            // A missing type defaults to MUSIC here, whereas doPlayAction leaves it null unless
            // ADD_ALL is present.
            MediaStore.ItemType type = MediaStore.ItemType.getType(intent.getIntExtra("type", MediaStore.ItemType.MUSIC.get()));
            mTrackList.add(intent.getData(), type);
        } else {
            String filePath = intent.getStringExtra(FILE_PATH);

            if (filePath != null) {
                mTrackList.add(filePath);
            }
        }

        if (intent.getParcelableArrayExtra(URI_ARRAY_EXTRA) != null) {
            Uri[] uriList = Utils.parcelableToUriArray(intent.getParcelableArrayExtra(URI_ARRAY_EXTRA));
            mTrackList.add(uriList);
        } else if (intent.getParcelableArrayListExtra(URI_LIST_EXTRA) != null) {
            List<Uri> uriList = intent.getParcelableArrayListExtra(URI_LIST_EXTRA);
            mTrackList.add(uriList.toArray(new Uri[uriList.size()]));
        } else if (intent.getParcelableArrayListExtra(TRACK_LIST_EXTRA) != null) {
            List list = intent.getParcelableArrayListExtra(TRACK_LIST_EXTRA);
            log.d("Add tracks:" + list.size());
            // With BEFORE_CURRENT present the tracks are added as a batch placed by its value;
            // otherwise they are added the default way.
            if(intent.hasExtra(BEFORE_CURRENT)){
                boolean shouldBeAddedBeforeCurrent = intent.getBooleanExtra(BEFORE_CURRENT, false);
                mTrackList.add(new TracksBatchAddable(list, shouldBeAddedBeforeCurrent));
            }else{
                mTrackList.add(new TracksAddable(list));
            }
        }

        return true;
    }

    /**
     * Clears the list and adds the intent's URI with its type, or a null type when none is given;
     * unlike doPlayAction it sets no listener, stores no bookmark and reads no other extras.
     */
    protected boolean doDelayPlay(Intent intent) {
        if (mTrackList == null) {
            mTrackList = new TrackList(getApplicationContext());
        }

        mTrackList.clear();

        if (intent.getData() != null) {
            MediaStore.ItemType type = null;

            if (intent.hasExtra("type")) {
                int typeNo = intent.getIntExtra("type", MediaStore.ItemType.MUSIC.get());
                type = MediaStore.ItemType.getType(typeNo);
            }

            mTrackList.add(intent.getData(), type, true);
        }

        return true;
    }
    
    /**
     * Dispatches start intents: navigation and mode commands go to ActionHelper, PLAY_ACTION and
     * ADD_ACTION to their handlers. A null intent, as on a sticky restart, or any other action
     * only makes sure a track list exists by loading it from TrackListModel.
     */
    protected boolean parseIntent(Intent intent) {        
        if (intent != null) {            
            String action = intent.getAction();
            
            log.d("Parsing intent");

            // Read once for SHUFFLE_ACTION: true forces shuffle on, false toggles it.
            boolean shuffle = intent.getBooleanExtra(SHUFFLE_ACTION_ON, false);

            if (NEXT_ACTION.equals(action)) {
                mActionHelper.nextTrack();
                return true;
            } else if (PREVIOUS_ACTION.equals(action)) {
                mActionHelper.previousTrack();
                return true;
            } else if (TOGGLEPAUSE_ACTION.equals(action)) {
                mActionHelper.togglePauseAction(intent);
                return true;
            } else if (REPEAT_ACTION.equals(action)) {
                mActionHelper.repeatAction();
                return true;
            } else if (SHUFFLE_ACTION.equals(action)) {
                mActionHelper.shuffleAction(shuffle);
                return true;
            } else if (PLAY_ACTION.equals(action)) {
                return doPlayAction(intent);
            } else if (ADD_ACTION.equals(action)) {
                return doAddAction(intent);
            }
        }
        if (mTrackList == null) {
            mTrackList = new TrackListModel(getApplicationContext()).getTrackList();
        }
        return true;
    }

    /**
     * Cancels the pending idle stop and marks the service in use, so StopHandler will not stop it
     * while a client is bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        log.d("onBind");
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mServiceInUse = true;
        return mBinder;
    }

    /**
     * Same bookkeeping as onBind; the system calls this for later binds because onUnbind returns
     * true.
     */
    @Override
    public void onRebind(Intent intent) {
        log.d("onRebind");
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mServiceInUse = true;
    }

    /**
     * Each start records its id, cancels pending stops and makes sure a player exists before the
     * intent is handled, since ActionHelper and the play handlers use mPlayer; afterwards the idle
     * stop is scheduled again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.d("onStartCommand - intent:" + (intent == null ? "null" : intent.getAction()));
        // Computes the cached notification text colour now, so building a notification later only
        // reads the cached value.
        getIsNotificationTextDark();
        // ActionHelper is created on the first start command; parseIntent, which runs right after,
        // needs it.
        if (mActionHelper == null) {
            mActionHelper = new ActionHelper();
        }
        mServiceStartId = startId;
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        
        log.d("onStartCommand " + mServiceStartId);

        createPlayer();

        if (!parseIntent(intent)) {
            return START_NOT_STICKY;
        }
        
        // Removes any stop scheduled while the intent was handled, for example by pause, before
        // scheduling a fresh one, so at most one idle message is pending.
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        Message msg = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

	/**
	 * Marks the service unused and schedules an idle stop; returning true asks the system to call
	 * onRebind when a client binds again.
	 */
	@Override
    public boolean onUnbind(Intent intent) {
        log.d("onUnbind");
        mServiceInUse = false;

        if (mPlayer == null || mPlayer.canBeStopped()) {
            if (mPlayer == null || !mPlayer.isAsync()) {
            }
        }
        
        Message msg = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
        
        return true;
    }
	
    /**
     * Tears down in order: no more idle stops, no more broadcasts, the player stopped and
     * released, then the track list loader cancelled and waited for, so no loading thread writes
     * into the list after destruction.
     */
    @Override
    public void onDestroy() {
        log.d("onDestroy");
        mDelayedStopHandler.removeCallbacksAndMessages(null);

        unregisterReceiverSave(mIntentReceiver);
        unregisterGlobalReceiverSave(mIntentGlobalReceiver);
        
        if (mPlayer != null) {
            log.d("mPlayer stopAndRelease");
            mPlayer.stopAndRelease();
            mPlayer = null;
        }
        
        // Wait for loading thread to finish
        if (mTrackList != null && mTrackListModel != null && !mTrackList.isLoaded()) {
            log.d("Tracklist is still loading...cancel");
            mTrackList.cancelLoading();
            mTrackListModel.cancelLoading();
            // Polls every 50 ms until the loader reports it is loaded; an interrupt is logged and
            // polling continues.
            do try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                log.e(Log.getStackTraceString(e));
            } while (!mTrackList.isLoaded());
        }

        // STOPPED equals neither PLAYING nor PAUSED, so this records that nothing is playing or
        // paused.
        PlayerStateInformator.setPlayingOrPaused(getApplicationContext(),
                PlayerState.STOPPED.equals(PlayerState.PLAYING) || PlayerState.STOPPED.equals(PlayerState.PAUSED));

        // With mPlayer already null the widgets store a not-playing state; foreground is then
        // dropped while the notification stays visible.
        updateWidgets();
        stopServiceStillShowNotification();

        // The destroyed broadcast and the flag reset come last, after every resource above has
        // been released.
        BroadcastSender.sendPlaybackDestroyed(this);
        sStarted = false;
        super.onDestroy();
        log.d("onDestroy finished");
    }

    /**
     * Broadcast receiver for system volume, headset, noisy audio and alarm intents.
     */
    private final BroadcastReceiver mIntentGlobalReceiver = new BroadcastReceiver() {

        // Remembers that an alarm alert paused playback, so only then do dismiss, snooze or done
        // resume it; the value lives as long as this receiver instance.
        private boolean alarmPlayed = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            log.d("IntentGlobalReceiver command received");

            final String action = intent.getAction();
            log.d("action:" + action);

            if (VOLUME_CHANGED_ACTION.equals(action)) {

                // A missing stream type reads as -1 and never matches the music stream.
                if (intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1) == AudioManager.STREAM_MUSIC)
                    onChangeDeviceVolume();
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // Headset state 1 means plugged and 0 unplugged; -1 when missing. If a volume
                // change had unmuted the player, either event mutes again and informs the
                // listener, e.g. muted, volume key pressed, headset unplugged: playback is muted
                // again.
                int state = intent.getIntExtra("state", -1);

                if (mMutePrev && (state == 1 || state == 0)) {
                    setMuteVolume(true);
                    if (mMuteChangeListener != null) {
                        mMuteChangeListener.onMuteStatusChanged(true);
                    }
                    mMutePrev = false;
                }
            } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                // Audio becoming noisy, such as headphones being removed, pauses playback and
                // stores the position.
                pause();
            } else if (ALARM_DESK_ALERT_ACTION.equals(action)) {
                // If nothing is playing the alert changes nothing and alarmPlayed stays false, so
                // the later dismiss does not start playback.
                if (!isPlaying())
                    return;

                alarmPlayed = true;
                pause();
            } else if ((ALARM_DESK_DISMISS_ACTION.equals(action) ||
                        ALARM_DESK_SNOOZE_ACTION.equals(action) ||
                        ALARM_DESK_DONE_ACTION.equals(action)) && alarmPlayed) {
                play();
                alarmPlayed = false;
            }
        }

    };

    /**
     * Broadcast receiver for all intents (notifications, key presses for play/pause/etc.).
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

        // Handles command broadcasts by calling the service's own methods, without ActionHelper's
        // waiting for the loader. Most branches return after acting; TOGGLEPAUSE,
        // TRACK_LIST_SAVED, REPEAT, SHUFFLE, REFRESH_WIDGETS and the quit action fall through to
        // updateWidgets at the end.
        @Override
        public void onReceive(Context context, Intent intent) {
            log.d("Intent command received");

            final String action = intent.getAction();
            log.d("action:" + action);
            // Only the notification's next button sets this, choosing the wrapping next behaviour.
            final boolean isNextButtonFromNotification = intent.getBooleanExtra(NOTIFICATION_NEXT_BUTTON, false);

            if (NEXT_ACTION.equals(action)) {
                if (isNextButtonFromNotification) {
                    nextTrackFromNotification();
                } else {
                    nextTrack();
                }
                return;
            } else if (PREVIOUS_ACTION.equals(action)) {
                previousTrack();
                return;
            } else if (REAL_PREVIOUS_ACTION.equals(action)) {
                realPreviousTrack();
                return;
            } else if (PLAY_IF_PAUSED_ACTION.equals(action)) {
                // Only a paused player resumes; a stopped or playing player is left alone and
                // nothing is broadcast.
                if (mPlayer != null && mPlayer.getState() == PlayerState.PAUSED) {
                    if (play()) {
                        boolean isVideo = isCurrentTrackVideo();
                        BroadcastSender.sendStateChangeAction(PlaybackService.this, mPlayer.getState(), true, isVideo);
                    }
                }
                return;
            } else if (TOGGLEPAUSE_ACTION.equals(action)) {
                    // Clearing the video state first keeps onPrepared from pausing a video that is
                    // being resumed.
                    if (intent.getBooleanExtra(CLEAR_VIDEO_STATE, false))
                        clearVideoState();
                    PlayerState playerState = playOrPause();
                    boolean isVideo = isCurrentTrackVideo();
                    BroadcastSender.sendStateChangeAction(PlaybackService.this, playerState, playerState.isPlaying(), isVideo);
            } else if (PLAY_AND_PAUSE_ACTION.equals(action)) {
                playAndPause();
                return;
            } else if (TRACK_LIST_SAVED.equals(action)) {
                // Just refresh widget
            } else if (REPEAT_ACTION.equals(action)) {
                log.d("REPEAT_ACTION");
                // next() advances to the following repeat type, cycling through all of them.
                TrackList.RepeatType repeat = mTrackList.getRepeat().next();

                mTrackList.setRepeat(repeat);
            } else if (SHUFFLE_ACTION.equals(action)) {
                mTrackList.setShuffle(! mTrackList.isShuffle());
                log.d("SHUFFLE_ACTION " + mTrackList.isShuffle());
            } else if (REFRESH_NOTIFICATION_ACTION.equals(action)) {
                // When hiding is requested and nothing plays, foreground is dropped but the
                // notification stays; otherwise the notification is rebuilt.
                if (intent.getBooleanExtra(HIDE_NOTIFICATION_IF_PAUSED, false) && ! isPlaying()) {
                    stopServiceStillShowNotification();
                    return;
                } else {
                    updateNotification();
                    return;
                }
            } else if (REFRESH_WIDGETS_ACTION.equals(action)) {
                // Just refresh widgets
            } else if (FASTFORWARD_ACTION.equals(action)) {
                fastForward();
                return;
            } else if (REWIND_ACTION.equals(action)) {
                rewind();
                return;
            } else if (STOP_ACTION.equals(action)) {
                stop();
                return;
            } else if (DISPLAY_MESSAGE_ACTION.equals(action)) {
                if (intent.getExtras().containsKey(MESSAGE)) {
                    String message = intent.getExtras().getString(MESSAGE);
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
                return;
            } else if (CHECK_CURRENT_TRACK.equals(action)) {
                log.d("received CHECK_CURRENT_TRACK");
                if (mTrackList != null) {
                    // Skipped entirely while the player is async.
                    if (mPlayer != null && mPlayer.isAsync()) {
                        return;
                    }

                    // If the current track's file no longer exists, playback stops, a fresh player
                    // replaces the old one and the list is reloaded from storage.
                    if (mTrackList.getCurrentTrack() != null) {
                        if (! StorageUtils.fileExists(mTrackList.getCurrentTrack().getPath().getPath())) {
                            log.d("Current track file does not exist");
                            stop();
                            forceCreatePlayer();

                            TrackListModel tl = new TrackListModel(getApplicationContext());
                            mTrackList = tl.getTrackList();
                        }
                    }
                }
                return;
            } else if (MediaMonkey.ACTION_QUIT_APP.equals(action)) {
                log.i("Received" + intent.getAction() + " stop()");
                stop();
            } else if (ADVANCE_30S_ACTION.equals(action)) {
                // Relative seeks; seekBy clamps the result between 0 and the track duration.
                seekBy(30000);
                return;
            } else if (ADVANCE_90S_ACTION.equals(action)) {
                seekBy(90000);
                return;
            } else if (REWIND_30S_ACTION.equals(action)) {
                seekBy(-30000);
                return;
            } else if (REWIND_90S_ACTION.equals(action)) {
                seekBy(-90000);
                return;
            } else if (MUTE_ACTION.equals(action)) {
                // Toggles the persisted mute flag and reports the new value read back from
                // preferences.
                boolean mutePrev = isMuteVolume();
                setMuteVolume(!mutePrev);
                if (mMuteChangeListener != null) {
                    mMuteChangeListener.onMuteStatusChanged(isMuteVolume());
                }
                return;
            } else if (VOLUME_DOWN_ACTION.equals(action)) {
                // Volume moves in steps of 10 percentage points within 0 to 100, e.g. with maximum
                // index 15 and index 7, getVolume gives 46, up gives 56 and setVolume sets 56 * 15
                // / 100 = 8. When getVolume returns -1, down sets 0.
                int volumePrev = getVolume();
                setVolume(Math.max(volumePrev - 10, 0));
                return;
            } else if (VOLUME_UP_ACTION.equals(action)) {
                int volumePrev = getVolume();
                setVolume(Math.min(volumePrev + 10, 100));
                return;
            } else if ("jp.co.cytenex.traxcore.TIMER_PAUSE_MUSIC_ACTION".equals(action) ) {
                // The sleep timer acts only on playing media: it shows a toast when the app is
                // visible and pauses, saving the position.
                if (isPlaying()) {
                    showTimerStopReachedToast();
                    pause(true);
                }
                return;
            } else {
                return;
            }
            // Reached only by the branches without a return; refreshes widgets and the remote
            // control state.
            updateWidgets();
        }

    };

    /**
     * Load current track list model and prepare view list from it
     */
    private TrackListModel initTrackList() {
        // A new TrackListModel is built on every call, but its track list is taken only when none
        // exists; ActionHelper uses the returned model for stored positions and sizes.
        TrackListModel trackListModel = new TrackListModel(getApplicationContext());

        if (mTrackList == null) {
            mTrackList = trackListModel.getTrackList();
        }
        return trackListModel;
    }

    /**
     * Handles track actions received through start intents
     */
    public class ActionHelper {

        /**
         * Three cases. With no list, the previous track is saved as current in storage and the
         * list loaded. With a fully loaded list the service's own previousTrack runs. While
         * loading, the target is the stored current position minus one, never below 0, and
         * playback starts at once if that track is loaded, or later once the loader reaches it.
         */
        public void previousTrack() {
            TrackListModel trackListModel;

            if (mTrackList == null) {
                log.d("TrackList is null. Set previous as current");
                TrackListModel.savePrevTrackAsCurrent(getApplicationContext());
                trackListModel = initTrackList();
            } else if (mTrackList.isLoaded()) {
                log.d("TrackList is loaded.");
                PlaybackService.this.previousTrack();
                return;
            } else {
                trackListModel = initTrackList();
                int position = trackListModel.getCurrentTrackPosition() - 1;
                // No wrap-around: from the first track the target stays at index 0.
                if (position <= 0) position = 0;

                int initializedTracklistLength = mTrackList.getTracks().size();

                // If the loader has not reached the target yet, a callback is registered and
                // playback waits; widgets and a loading broadcast report the wait meanwhile.
                if (!TrackListModel.hasLoadedPosition(initializedTracklistLength, position)) {
                    final int previousIndex = position;
                    mTrackList.setOnLoadTrackListener(new TrackList.LoadTrackCallback() {
                        @Override
                        public boolean run(int nextTrackPosition) {
                            // Called as loading advances; once nextTrackPosition exceeds the
                            // target index, that track is made current and played and true is
                            // returned. E.g. target 12: a call with 12 keeps waiting, a call with
                            // 13 plays it.
                            if (nextTrackPosition > previousIndex) {
                                log.d("TrackList(" + nextTrackPosition + ") already has track (" + previousIndex + "), play prev track.");
                                mTrackListLoading = false;
                                mTrackList.setCurrentTrackAndStore(previousIndex);
                                PlaybackService.this.play();

                                return true;
                            }

                            log.d("Track(" + previousIndex + ") has not loaded. Loading..." + nextTrackPosition);
                            updateWidgets();
                            BroadcastSender.sendTrackListLoading(getApplicationContext());
                            return false;
                        }
                    });

                    mTrackListLoading = true;
                    updateWidgets();
                    BroadcastSender.sendTrackListLoading(getApplicationContext());
                    return;
                } else {
                    log.d("TrackList(" + initializedTracklistLength + ") already has track (" + position + "), prev next track.");
                    mTrackList.setCurrentTrackAndStore(position);
                }
            }

            // Reached in the no-list case and in the already-loaded-position case; plays whatever
            // is current now.
            PlaybackService.this.play();
        }

        /**
         * Same three cases as previousTrack. While loading, the target is the stored position plus
         * one, a random index in shuffle mode, or 0 past the end of the full list, e.g. 20 tracks
         * with current 19 gives 20, which wraps to 0.
         */
        public void nextTrack() {
            TrackListModel trackListModel;

            if (mTrackList == null) {
                log.d("TrackList is null. Set next as current");
                TrackListModel.saveNextTrackAsCurrent(getApplicationContext());
                trackListModel = initTrackList();
            } else if (mTrackList.isLoaded()) {
                log.d("TrackList is loaded.");
                PlaybackService.this.nextTrack();
                return;
            } else {
                trackListModel = initTrackList();
                // Size of the full stored list, which can exceed the number of tracks loaded so
                // far.
                int totalTracklistSize = trackListModel.getTotalTracklistSize();

                int position = trackListModel.getCurrentTrackPosition() + 1;
                if (mTrackList.isShuffle()) {
                    position = trackListModel.getRandomIndex();
                } else if (totalTracklistSize <= position) {
                    position = 0;
                }

                int initializedTracklistLength = mTrackList.getTracks().size();

                if (!TrackListModel.hasLoadedPosition(initializedTracklistLength, position)) {
                    final int nextIndex = position;
                    mTrackList.setOnLoadTrackListener(new TrackList.LoadTrackCallback() {
                        @Override
                        public boolean run(int nextTrackPosition) {
                            // E.g. target 30: calls with 25 or 30 only refresh widgets, a call
                            // with 31 makes track 30 current and plays it.
                            if (nextTrackPosition > nextIndex) {
                                log.d("After waiting TrackList(" + nextTrackPosition + ") already has track (" + nextIndex + "), play next track.");
                                mTrackListLoading = false;
                                mTrackList.setCurrentTrackAndStore(nextIndex);
                                PlaybackService.this.play();
                                return true;
                            }
                            log.d("Track(" + nextIndex + ") has not loaded. Loading..." + nextTrackPosition);
                            updateWidgets();
                            return false;
                        }
                    });

                    mTrackListLoading = true;
                    updateWidgets();
                    BroadcastSender.sendTrackListLoading(getApplicationContext());
                    return;
                } else {
                    log.d("TrackList(" + initializedTracklistLength + ") already has track (" + position + "), play next track.");
                    mTrackList.setCurrentTrackAndStore(position);
                }
            }

            PlaybackService.this.play();
        }

        /**
         * Loads the list if needed and plays the current track, returning play's result.
         */
        public boolean play() {
            log.d("mActionHelper - play()");
            initTrackList();
            log.d("mTrackList loaded");

            if (! PlaybackService.this.play()) {
                return false;
            }

            return true;
        }

        /**
         * Does nothing without a current track. A video track is only played here; an audio track
         * is toggled with playOrPause and the resulting state is broadcast and shown in the
         * widgets.
         */
        public void togglePauseAction(Intent intent) {
            initTrackList();

            if (mTrackList.getCurrentTrack() == null)
                return;

            if (mTrackList.getCurrentTrack().isVideo())
                play();
            else {
                log.d("TOGGLEPAUSE_ACTION");

                if (intent.getBooleanExtra(CLEAR_VIDEO_STATE, false))
                    clearVideoState();

                PlayerState playerState = playOrPause();
                // The callback set here clears the loading flag on the next loader call, since the
                // current track needs no waiting.
                mTrackList.setOnLoadTrackListener(new TrackList.LoadTrackCallback() {
                    @Override
                    public boolean run(int nextTrackPosition) {
                        log.d("TrackList - current track is always loaded");
                        mTrackListLoading = false;
                        return true; // Always current active track;
                    }
                });
                boolean isVideo = isCurrentTrackVideo();
                BroadcastSender.sendStateChangeAction(PlaybackService.this, playerState, playerState.isPlaying(), isVideo);
                updateWidgets();
            }
        }

        /**
         * Cycles the repeat type and refreshes widgets; unlike setRepeat it does not prepare the
         * next track again.
         */
        public void repeatAction() {
            initTrackList();

            log.d("REPEAT_ACTION");
            TrackList.RepeatType repeat = mTrackList.getRepeat().next();

            mTrackList.setRepeat(repeat);

            updateWidgets();
        }

        /**
         * Toggles shuffle and refreshes widgets.
         */
        public void shuffleAction() {
            initTrackList();

            mTrackList.setShuffle(! mTrackList.isShuffle());
            log.d("SHUFFLE_ACTION " + mTrackList.isShuffle());

            updateWidgets();
        }

        /**
         * true forces shuffle on; false toggles it, so off becomes on and on becomes off.
         */
        public void shuffleAction(boolean shuffle) {
            initTrackList();

            mTrackList.setShuffle(shuffle ? true : !mTrackList.isShuffle());
            updateWidgets();
        }
    }

    /**
     * Saves the bookmark, then advances the list. When play succeeds it returns at once, since
     * play already refreshes notification and widgets. At the end of the list it pauses, marks the
     * player stopped, rewinds to the first track on a fresh player and broadcasts that there is no
     * next track. Both the end case and a failed play refresh notification and widgets here.
     */
    public void nextTrack() {
        log.d("nextTrack");
        storeBookmark();
        if (mTrackList.nextTrack()) {
            if (playOnNextTrack(true)) {
                return;
            }
        } else {
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    pause(true);
                }
                setUpPlayerStateInformator(PlayerState.STOPPED);
                mTrackList.setFirstAsCurrentTrack();
                forceCreatePlayer();
            }
            BroadcastSender.sendNoNextTrackAction(PlaybackService.this);
        }
        updateNotification();
        updateWidgets();
    }

    /**
     * Like nextTrack, but at the end of the list it rewinds to the first track and plays it on a
     * fresh player, with no pause and no broadcast of a missing next track.
     */
    public void nextTrackFromNotification() {
        log.d("nextTrackFromNotification");
        storeBookmark();
        if (mTrackList.nextTrack()) {
            if (playOnNextTrack(true)) {
                return;
            }
        } else {
            if (mPlayer != null) {
                mTrackList.setFirstAsCurrentTrack();
                forceCreatePlayer();
                // Plays through the track list directly, not through play(), so audio focus,
                // remote control metadata and next-track preparation are skipped here.
                mTrackList.playCurrentTrack(mPlayer);
            }
        }
        updateNotification();
        updateWidgets();
    }

    /**
     * Returns false only when a previous track exists but play failed. With none, it pauses, marks
     * the player stopped, broadcasts the missing previous track and returns true so the caller
     * refreshes the UI.
     */
    private boolean playPreviousTrack() {
        if (mTrackList.previousTrack()) {
            log.d("PREVIOUS TRACK");
            if (!playOnPrevious(true)) {
                return false;
            }
        } else {
            log.d("NO PREVIOUS TRACK");
            if (mPlayer != null && mPlayer.isPlaying()) {
                pause(true);
            }
            setUpPlayerStateInformator(PlayerState.STOPPED);
            BroadcastSender.sendNoPreviousTrackAction(PlaybackService.this);
        }
        return true;
    }

    /**
     * With start true the choice uses PREVIOUS_TRACK_LIMIT. If over 5000 ms passed since the
     * track's initial position it replays the current track, and a video resets its bookmark and
     * seeks to 0. Else, if the position alone exceeds 5000 ms, the bookmark is reset and the track
     * replayed. Otherwise the list moves back. E.g. resumed at 60000: at 70000 the first rule
     * applies, at 63000 the second; a fresh track at 3000 goes back. With start false it always
     * goes back.
     */
    private void previousTrack(boolean start) {
        log.d("previousTrack");
        if (mTrackList.getCurrentTrack() != null) {
            int currentPosition = getCurrentPlayerPosition();
            int duration = currentPosition - mTrackList.getCurrentTrack().getInitialPosition();
            if (start && mPlayer != null && duration > PREVIOUS_TRACK_LIMIT) {
                // replay current track
                log.d("REPEAT CURRENT");
                boolean isVideo = isCurrentTrackVideo();
                if (!isVideo) {
                    mTrackList.replayCurrentTrack(mPlayer);
                } else {
                    storeBookmark(0);
                    mPlayer.seekTo(0);
                }
                BroadcastSender.sendPreviousTrackStartAction(PlaybackService.this, isVideo);
            } else if (start && mPlayer != null &&  currentPosition > PREVIOUS_TRACK_LIMIT) {
                // skip to beginning
                storeBookmark(0);
                mTrackList.replayCurrentTrack(mPlayer);
            } else if (!playPreviousTrack()) {
                // A failed play leaves notification and widgets untouched.
                return;
            }
        } else {
            if (!playPreviousTrack()) {
                return;
            }
        }
        updateNotification();
        updateWidgets();
    }

    /**
     * Pauses and stores the position.
     */
    public void pause() {
        pause(true);
    }

    /**
     * Without a player nothing happens. Otherwise it schedules the idle stop again so a paused
     * service can stop after a minute, pauses, and with storePosition writes the position to the
     * resume preferences and the track bookmark. The informator, the state broadcast, the
     * notification and the widgets then follow the paused state.
     */
    public void pause(boolean storePosition) {
        log.d("pause");
        if (mPlayer != null) {
            mDelayedStopHandler.removeCallbacksAndMessages(null);
            Message msg = mDelayedStopHandler.obtainMessage();
            mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
            mPlayer.pause();
            if (storePosition) {
                storePlaybackCurrentPosition();
                storeBookmark(mPlayer.getCurrentPosition());
            }
            setUpPlayerStateInformator(mPlayer.getState());
            boolean isVideo = isCurrentTrackVideo();
            BroadcastSender.sendStateChangeAction(PlaybackService.this, mPlayer.getState(), true, isVideo);
            updateNotification();
            updateWidgets();
        }
    }

    public boolean play() {
        return play(false);
    }

    /**
     * Makes the track at this index current and plays it; false when the list rejects the index.
     */
    public boolean play(int trackPosition) {
        if (mTrackList.setCurrentTrackAndStore(trackPosition)) {
            return play();
        }
        return false;
    }

    /**
     * Plays the current track and returns whether it did. An empty list gives false. A player is
     * created if missing and audio focus requested. A track that cannot play yet, such as a video
     * without a surface, marks waiting, tries video preparation and returns false. Otherwise the
     * remote control is updated, a prepared player is reused when it belongs to this track, the
     * next track is prepared and the UI refreshed. Any exception gives false.
     */
    public boolean play(boolean storePosition) {
        log.d("play");

        if (mTrackList.isEmpty()) {
            updateWidgets();
            log.e("Tracklist is empty. Cannot play.");
            return false;
        }

        try {
            createPlayer();

            // When focus is refused the block is skipped: nothing new starts, yet the current
            // state is still broadcast and true returned.
            if (gainAudioFocus()) {
                if (!canBePlayed(mTrackList.getCurrentTrack())) {
                    log.d("Waiting for play");
                    setWaitingForPlay(true);
                    if (prepareVideoToPlay()) {
                        log.d("Video was prepared, will be played.");
                        // The video was prepared; onPrepared starts it later, so for now the state
                        // is recorded as stopped.
                        setUpPlayerStateInformator(PlayerState.STOPPED);
                    } else {
                        log.d("Video not prepared.");
                    }
                    return false;
                }

                Track track = mTrackList.getCurrentTrack();

                // Taken before any player swap, so a track started while paused can be paused
                // again right after.
                mPausePrev = isPaused();

                log.d("Track can be played");
                setWaitingForPlay(false);

                boolean isVideo = isCurrentTrackVideo();

                // Moving from a video to an audio track needs a fresh player, since the old one
                // has its video display prepared.
                if (!isVideo && mPlayer.isVideoDisplayPrepared()) {
                    forceCreatePlayer();
                }

                mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                mRemoteControlClientCompat.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_STOP);

                // Artwork is decoded at a sample size for about 720 by 720 pixels; running out of
                // memory leaves it null and metadata is still sent without an image.
                Bitmap artwork = null;
                try {
                    if (track.getAlbumArt() != null) {
                        artwork = BitmapUtils.decodeSampledBitmapFromFile(Uri.parse(track.getAlbumArt()).getPath(), 720, 720);
                    } else {
                        artwork = BitmapUtils.decodeSampledBitmapFromResource(getResources(), DrawablesHelper.getDefalutAlbumArtworkIdForWidgets(), 720, 720);
                    }
                } catch (OutOfMemoryError e) {
                    log.e("Out of memory loading album artwork");
                }

                // editMetadata(true) clears earlier metadata; 100 is the metadata editor's artwork
                // key.
                mRemoteControlClientCompat.editMetadata(true)
                .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, track.getArtist())
                .putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, track.getArtist())
                .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, track.getAlbum())
                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, track.getTitle())
                .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, track.getDuration())
                .putBitmap(100, artwork)
                .apply();

                // Reuse requires the prepared track to have a non-zero id equal to the current
                // track's and its player to be PREPARED; the current player is then released and
                // replaced.
                if (mPreparedTrack != null && mPreparedTrack.getId() != 0 && mPreparedTrack.getId() == track.getId() && mPreparedTrack.getPreparedPlayer() != null && mPreparedTrack.getPreparedPlayer().getState() == PlayerState.PREPARED) {
                    mPlayer.release();

                    Track preparedTrack = mPreparedTrack;
                    mPreparedTrack = null;

                    if (storePosition != true && gaplessEnabled()) {
                        mPlayer = preparedTrack.getPreparedPlayer();
                        mTrackList.addToHistory(preparedTrack);
                    } else {
                        log.d("playPreparedTrack");
                        mPlayer = mTrackList.playPreparedTrack(preparedTrack);
                        if (mPausePrev) {
                            pause();
                        }
                    }

                    mPlayer.setOnCompletionListener(this);
                    MediaMonkey.getStoreClient(this).setDrmEventListener(this);
                } else {
                    // A player prepared for another track is released, then the current track
                    // plays on the existing player.
                    if (mPreparedTrack != null) {
                        log.d("Ignoring prepared track");
                        if (gaplessEnabled() && !isVideo) {
                            mPlayer.setNextMediaPlayer(null);
                        }
                        mPreparedTrack.getPreparedPlayer().release();
                        mPreparedTrack = null;
                    }
                    mTrackList.playCurrentTrack(mPlayer);
                }

                // Prepares the track that follows the new current one.
                prepareNextTrack();

                // An async player starts later; its listener repeats the state broadcast and UI
                // refresh once playback has begun.
                if (mPlayer.isAsync()) {
                    log.d("player is async");
                    mPlayer.setMediaPlayerListener(new Player.MediaPlayerListener() {
                        @Override
                        public void asyncPlaybackStart() {
                            log.d("async playback start");
                            setUpPlayerStateInformator(mPlayer.getState());
                            BroadcastSender.sendStateChangeAction(getApplicationContext(), mPlayer.getState(), true, isVideo);
                            updateNotification();
                            updateWidgets();
                        }
                    });
                } else {
                    mPlayer.setMediaPlayerListener(null);
                }

                // Set again because mPlayer may have been replaced above.
                mPlayer.setOnCompletionListener(this);

                updateNotification();
                updateWidgets();
            }

            // Runs on both the started and the focus-refused paths.
            updateWidgets();
            setUpPlayerStateInformator(mPlayer.getState());
            boolean isVideo = isCurrentTrackVideo();
            BroadcastSender.sendStateChangeAction(this, mPlayer.getState(), true, isVideo);
            return true;
        } catch (Exception e) {
            log.e(Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Loads the current track into a paused state. Setting mVideoState to PAUSED when unset lets
     * prepareVideoToPlay run and makes onPrepared pause a video right after starting it. If play
     * succeeds at once, for example an audio track, the flag is cleared and the player paused
     * without storing the position; a video waiting for its surface keeps the flag for onPrepared.
     */
    public void playAndPause() {
        log.d("playAndPause");
        mVideoState = mVideoState == null ? PlayerState.PAUSED : mVideoState;
        if (play()) {
            mVideoState = null;
            pause(false);
        }
    }

    /**
     * Removes the stored resume track and position; commit writes synchronously, so a following
     * read sees them gone.
     */
    public static void clearPlaybackCurrentPosition(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove(CURRENT_PLAYBACK_TRACK);
        edit.remove(CURRENT_PLAYBACK_POSITION);
        edit.commit();
    }

    /**
     * Saves the current track's serialized form and the player position; skipped without a list,
     * current track or player.
     */
    public void storePlaybackCurrentPosition() {
        if (mTrackList == null || mTrackList.getCurrentTrack() == null || mPlayer == null)
            return;
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        edit.putString(CURRENT_PLAYBACK_TRACK, mTrackList.getCurrentTrack().toProperty());
        edit.putInt(CURRENT_PLAYBACK_POSITION, mPlayer.getCurrentPosition());
        edit.commit();
    }

    /**
     * Returns the stored position only if it was saved for the current track, e.g. track A saved
     * at 42000: with A current it returns 42000, with B current or no current track it returns 0.
     */
    public int getStoredCurrentPlayerPosition() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (sharedPreferences.contains(CURRENT_PLAYBACK_TRACK)) {
            String currentPlaybackTrack;

            if (mTrackList.getCurrentTrack() != null)
                currentPlaybackTrack = mTrackList.getCurrentTrack().toProperty();
            else
                currentPlaybackTrack = null;

            if (sharedPreferences.getString(CURRENT_PLAYBACK_TRACK, "").equals(currentPlaybackTrack)) {
                return sharedPreferences.getInt(CURRENT_PLAYBACK_POSITION, 0);
            }
        }

        return 0;
    }

    /**
     * Relative seek kept between 0 and the duration, e.g. at 10000 ms a seek by -30000 gives
     * -20000, clamped to 0; at 200000 of 210000 a seek by 30000 is clamped to 210000.
     */
    public void seekBy(int milliSeconds) {
        if (mPlayer != null) {
            int position = mPlayer.getCurrentPosition() + milliSeconds;

            if (position < 0)
                position = 0;
            else if (position > mPlayer.getDuration()) {
                position = mPlayer.getDuration();
            }

            mPlayer.seekTo(position);
        }
    }

    public void seekTo(int milliSeconds) {
        if (mPlayer != null) {
            // Absolute position in milliseconds, passed on without bounds.
            mPlayer.seekTo(milliSeconds);
        }
    }

    /**
     * Prepares the player of the following track ahead of time, unless there is none, it is a
     * video or the store client reports a DRM file; in those cases mPreparedTrack becomes null.
     */
    private void prepareNextTrack() {
        Player player = null;

        // Do not prepare next track for drm and videos
        Track nextTrack = mTrackList.getNextTrack();

        if (nextTrack == null || nextTrack.isVideo() || MediaMonkey.getStoreClient(this).isDrmFile(nextTrack.getPath().getPath())) {
            mPreparedTrack = null;
        } else {
            mPreparedTrack = nextTrack;
            player = mPreparedTrack.prepare(this);
        }

        if (gaplessEnabled() && mPlayer != null && !isCurrentTrackVideo()) {
            mPlayer.setNextMediaPlayer(player);
        }
    }

    /**
     * Changing repeat or shuffle changes which track comes next, so the next track is prepared
     * again.
     */
    public void setRepeat(TrackList.RepeatType repeat) {
        mTrackList.setRepeat(repeat);
        updateWidgets();
        prepareNextTrack();
    }

    public void setShuffle(boolean shuffle) {
        mTrackList.setShuffle(shuffle);
        updateWidgets();
        prepareNextTrack();
    }

    /**
     * Delegates to PlaylistHelper; used here for the top ranking playlist.
     */
    protected void addToPlaylist(long playlistId, long[] mediaIds) {
        PlaylistHelper.addToPlaylist(playlistId, mediaIds, this);
    }

    private boolean gaplessEnabled() {
        return false;
    }

    /**
     * search for song if it is already in top ranking playlist or add it to top ranking playlist;
     * @param  song a track;
     */
    private void addTopRankingSong(Track song) {
        // Keeps per-song play counts in default preferences under top_ranking_playlist_ plus the
        // media id, and keeps the top ranking playlist ordered by those counts with at most 25
        // entries. Only a DatabaseTrack is counted.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mPlaylistIdTopRanking = prefs.getLong("top_ranking_playlist", -1);

        if (!(song instanceof DatabaseTrack)) {
            return;
        }
        String songId = "" + ((DatabaseTrack) song).getMediaId();
        List<PlaylistItemsFragment.MediaListItem> list = null;
        Cursor cursorCount;
        cursorCount = PlaylistItemsDao.loadCursor(this, mPlaylistIdTopRanking, PlaylistItemsDao.PlaylistItemsProjection.LIST_PROJECTION, null);
        // With no cursor the song is added straight away and its count set to 1 if it had none.
        if (cursorCount == null){
            long[] id = new long[1];
            id[0] = ((DatabaseTrack) song).getMediaId();
            addToPlaylist(mPlaylistIdTopRanking, id);
            if (prefs.getLong("top_ranking_playlist_" + id[0], 0) == 0)
                prefs.edit().putLong("top_ranking_playlist_" + id[0], 1).apply();
            return;
        }

        cursorCount.close();
        list = getListTopRanking();
        long[] id = new long[1];
        id[0] = ((DatabaseTrack) song).getMediaId();
        long countPlayingTop = prefs.getLong("top_ranking_playlist_" + id[0], 0);
        // The count is raised before the checks below, e.g. 4 earlier plays become 5.
        prefs.edit().putLong("top_ranking_playlist_" + id[0], countPlayingTop + 1).apply();
        boolean isExist = existItemInTopRanking(song, list, id[0], prefs);
        // With room, under 25 songs, a new song is added and then moved according to its count.
        if (!isExist && list.size() < 25){
            addToPlaylist(mPlaylistIdTopRanking, id);
            existItemInTopRanking(song, getListTopRanking(), id[0], prefs);
        }
        else if (!isExist && list.size() == 25){
            boolean isCount = checkCountSongAddtoTopPlaylist(list, prefs.getLong("top_ranking_playlist_" + id[0], 0), prefs);
            if (isCount){
                addToPlaylist(mPlaylistIdTopRanking, id);
                existItemInTopRanking(song, getListTopRanking(), id[0], prefs);

                int lastLastItem = list.size() - 1;
                getContentResolver().delete(PlaylistsStore.Items.getMediaItemContentUri(mPlaylistIdTopRanking, list.get(lastLastItem).getAdditionalId()), null, null);
            }
        }
    }

    /**
     * Search for song in list of top ranking playlist
     * @param   song a track;
     * @return  return true if song was found in top ranking playlist;
     */

    private boolean existItemInTopRanking(Track song, List<PlaylistItemsFragment.MediaListItem> list, long id, SharedPreferences prefs){
        // Matches by title and artist rather than by id; on the first match it repositions that
        // entry by the song's current count.
        boolean isExist = false;
        for (int i = 0; i < list.size(); i ++){
            if (song.getTitle().equals(list.get(i).getTitle()) && song.getArtist().equals(list.get(i).getItem().getArtists())) {
                isExist = true;
                checkCountInTopPlaylist(list.get(i).getItem(), prefs.getLong("top_ranking_playlist_" + id, 0), prefs);
                break;
            }
        }
        return isExist;
    }

    /**
     * True when any entry's count is at most countPlayingSong, e.g. counts 7, 4 and 3 with 3 give
     * true, with 2 false.
     */
    public boolean checkCountSongAddtoTopPlaylist(List<PlaylistItemsFragment.MediaListItem> list, long countPlayingSong, SharedPreferences prefs){
        boolean touch = false;
        for (int i = list.size() - 1; i >= 0; i--){
            long songId = list.get(i).getItem().getId();
            long countTopList = prefs.getLong("top_ranking_playlist_" + songId, 0);
            if (countTopList <= countPlayingSong){
                touch = true;
            }
        }
        return touch;
    }

    /**
     * check where in playlist should be place exist song and how much it plays;
     * @param   playlistItem song item from playlist;
     * @return  true if the song is already in the list or was moved
     */

    private boolean checkCountInTopPlaylist(PlaylistItem playlistItem, long countOfPLaySong, SharedPreferences prefs) {
        // Re-reads the list and walks from the top. Reaching the item itself first leaves it in
        // place and returns true; otherwise it moves to the first index whose count is at most its
        // own, e.g. counts 9, 5 and 2 with the item at index 2 now at 6 moves it to index 1. False
        // when no such place exists.
        List<PlaylistItemsFragment.MediaListItem> list = getListTopRanking();
        boolean touched = false;

        for (int i = 0; i < list.size() && !touched; i++) {
            if (list.get(i).getItem().getId() == playlistItem.getId())
                return true;

            long listSongId = list.get(i).getItem().getId();
            long listCountOfPlaySong = prefs.getLong("top_ranking_playlist_" + listSongId, 0);

            if (listCountOfPlaySong <= countOfPLaySong) {
                PlaylistItemsDao.move(this, playlistItem, i);
                touched = true;
            }
        }
        return touched;
    }

    /**
     * Reads the top ranking playlist into memory and closes the cursor; a missing or empty cursor
     * gives an empty list.
     */
    private List<PlaylistItemsFragment.MediaListItem> getListTopRanking(){
        List<PlaylistItemsFragment.MediaListItem> list = new ArrayList<>();
        Cursor cursor = PlaylistItemsDao.loadCursor(this, mPlaylistIdTopRanking, PlaylistItemsDao.PlaylistItemsProjection.LIST_PROJECTION, null);
        PlaylistItem.PlaylistItemsIndexes index = new PlaylistItem.PlaylistItemsIndexes(cursor, PlaylistItemsDao.PlaylistItemsProjection.LIST_PROJECTION);
        if (cursor != null && cursor.moveToFirst()) {
            // Loop over cursor and add PlaylistItems to list
            do {
                PlaylistItemsFragment.MediaListItem playlistItem = new PlaylistItemsFragment.MediaListItem(cursor, index);
                list.add(playlistItem);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Previous button behaviour: may restart the current track instead of going back.
     */
    public void previousTrack() {
        previousTrack(true);
    }

    /**
     * Saves the bookmark and always moves to the previous track.
     */
    public void realPreviousTrack() {
        storeBookmark();
        previousTrack(false);
    }

    /**
     * Moves 5000 ms forward from the current position.
     */
    public void fastForward() {
        if (mPlayer != null)
            mPlayer.seekTo(getCurrentPlayerPosition() + 5000);
    }

    /**
     * Moves 5000 ms back from the current position.
     */
    public void rewind() {
        if (mPlayer != null)
            mPlayer.seekTo(getCurrentPlayerPosition() - 5000);
    }

    /**
     * Stops without releasing; releaseMediaPlayer or forceCreatePlayer free the player.
     */
    public void stop() {
        if (mPlayer != null)
            mPlayer.stop();
    }

    /**
     * 0 when no player exists.
     */
    public int getCurrentPlayerPosition() {
        if (mPlayer != null) {
            return mPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    /**
     * Writes the state widgets draw from into the PREF_FILE preferences, asks each of the three
     * widget provider classes to update with the same id list, and keeps the remote control
     * playing state in step. commit is synchronous, so the providers read the new values.
     */
    public void updateWidgets() {

        // Save the track list state +- good enough for widgets
        mPrefs = getApplicationContext().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();

        if (mTrackList != null) {
            editor.putBoolean(TACK_LIST_EMPTY, mTrackList.isEmpty());
            editor.putBoolean(STATE_SHUFFLE, mTrackList.isShuffle());
            editor.putBoolean(TRACK_LIST_LOADING, mTrackListLoading);
            if (mTrackList != null)
                editor.putInt(TRACK_LIST_LOADING_COUNT, mTrackList.getTracks().size());
            editor.putInt(STATE_REPEAT, mTrackList.getRepeat().get());
        }
            // The playing flag is stored even when no track list exists.
            editor.putBoolean(STATE_PLAYER, isPlaying());
        editor.commit();


        // Update widgets
        PlayerWidgetModel model = new PlayerWidgetModel(PlaybackService.this);
        int[] allWidgetIds = model.getWidgetIds();
        if (allWidgetIds != null) {
            log.d("Updating widgets");
            updateWidget(PlayerWidgetProviderFull.class, allWidgetIds);
            updateWidget(PlayerWidgetProviderCompact.class, allWidgetIds);
            updateWidget(PlayerWidgetProviderTiny.class, allWidgetIds);
        }
        if (mRemoteControlClientCompat != null) {
            mRemoteControlClientCompat.setPlaybackState(isPlaying() ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
        }
    }

    /**
     * Sends an explicit widget update broadcast to one provider class.
     */
    private void updateWidget(Class<?> providerClass, int[] allWidgetIds) {
        Intent intent = new Intent(PlaybackService.this, providerClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
        sendBroadcast(intent);
    }

    /**
     * Shows the playback notification in the foreground for the current track
     */
    private void showNotification() {
        // Without a list or a current track only foreground is dropped. The notification is built
        // on a background thread: Android 8.1 and later use the shared PlaybackNotification
        // instance, older versions construct one. After it is posted with NOTIFICATION_ID,
        // foreground is dropped again when not playing, keeping the notification while the service
        // becomes stoppable.
        log.d("showNotification is Playing: " + isPlaying());
        if (mTrackList == null) {
            stopServiceStillShowNotification();
            return;
        }
        final Track track = mTrackList.getCurrentTrack();
        if (track == null) {
            stopServiceStillShowNotification();
            return;
        }
        new AsyncTask<Void, Void, Notification>() {
            @Override
            protected Notification doInBackground(Void... params) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    return PlaybackNotification.getInstance().notification(PlaybackService.this, track, isPlaying(), true,
                            getIsNotificationTextDark());
                }
                return new PlaybackNotification(PlaybackService.this, track, isPlaying(), true, getIsNotificationTextDark());
            }

            @Override
            protected void onPostExecute(Notification notification) {
                log.d("start Foreground");
                startForeground(NOTIFICATION_ID, notification);
                if (!isPlaying()) {
                    stopServiceStillShowNotification();
                }
            }
        }.execute();
    }

    private void updateNotification() {
        log.d("updateNotification app is : " + (UIUtils.isAppVisible() ? "in foreground" : "in background"));
        // Below API level 11 a non-playing state only drops foreground, without a new
        // notification.
        if (!Utils.isApiLevelAtLeast(11) && !isPlaying()) {
            stopServiceStillShowNotification();
            return;
        }
        showNotification();
    }

    private void showTimerStopReachedToast() {
        if (UIUtils.isAppVisible()) {
            Toast.makeText(getApplicationContext(), R.string.timer_stop_music_reached_msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Computed once on first use and cached for later notifications.
     */
    boolean getIsNotificationTextDark() {
        if (mIsNotificationTextDark == null) {
            mIsNotificationTextDark = PlaybackNotification.isNotificationTextDark(getApplicationContext());
        }
        return mIsNotificationTextDark;
    }

    /*
     * Plays if service is paused, pauses if service is playing.
     * Otherwise starts playback of the current track.
     */
    public PlayerState playOrPause() {
        // A paused player resumes directly without reloading the track and clears the stored
        // resume point; if focus is refused it stays paused. A playing player pauses. Any other
        // state goes through play, giving PLAYING or STOPPED.
        log.d("playOrPause");

        // Service is paused, resume playback
        if (mPlayer != null && mPlayer.getState() == PlayerState.PAUSED) {
            if (gainAudioFocus()) {
                mPlayer.setOnCompletionListener(this);
                mPlayer.start();
                clearPlaybackCurrentPosition(getApplicationContext());
                updateNotification();
                updateWidgets();
                return PlayerState.PLAYING;
            } else
                return PlayerState.PAUSED;
        }
        // Else if service is playing, then pause
        else if (mPlayer != null && mPlayer.getState() == PlayerState.PLAYING) {
            pause();
            return PlayerState.PAUSED;
        } else {
            boolean isPlaying = play();
            return isPlaying ? PlayerState.PLAYING : PlayerState.STOPPED;
        }
    }

    /**
     * Check if playback service is playing
     * This is the method to be called only from users of the service.
     */
    public boolean isPlaying() {
        return (mPlayer != null && mPlayer.isPlaying());
    }

    /**
     * Check if playback service is paused
     * This is the method to be called only from users of the service.
     */
    public boolean isPaused() {
        return (mPlayer != null && mPlayer.isPaused());
    }

    public void fitVideoToDisplay(MediaPlayer mp) {
        // Sizes the video using the service's player, stored display and surface view.
        VideoUtils.setupVideoSize(mPlayer, mCurrentDisplay, mSurfaceView);
    }

    /**
     * Sets data source for current track to the player
     */
    public void setDataSource() {
        // The track list sets the current track as the player's data source.
        mTrackList.setDataSource(mPlayer);
    }

	/**
	 * Local binder; clients in the same process call getService and then use the service's public
	 * methods directly.
	 */
	public class PlaybackServiceBinder extends Binder {
		// Return this instance of PlaybackService so clients can call
		// public methods
		public PlaybackService getService() {
			return PlaybackService.this;
		} // getService
	} // PlaybackServiceBinder

	/**
	 * Gain audio focus
	 */
	public boolean gainAudioFocus() {
	    
        // Registers the media button receiver again, then requests lasting focus on the music
        // stream; only a granted result counts as success.
        mAudioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName()));
        int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

    /**
     * Ducking lowers the volume. A transient loss pauses in a way that a later gain undoes, and a
     * video also saves its position. A permanent loss does a full pause that gain does not undo.
     * Gain resumes only a transiently paused player and restores normal volume in every case.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                log.d("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                if (mPlayer != null && mPlayer.isPlaying()) {
                    mPlayer.setQuietVolume();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                log.d("AUDIOFOCUS_LOSS_TRANSIENT");
                if (mPlayer != null && mPlayer.isPlaying()) {
                    if (isCurrentTrackVideo()) {
                        storePlaybackCurrentPosition();
                        storeBookmark(mPlayer.getCurrentPosition());
                    }
                    mPlayer.pauseTransiently();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                log.d("AUDIOFOCUS_LOSS");
                pause();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                log.d("AUDIOFOCUS_GAIN");
                if (mPlayer != null) {
                    if (mPlayer.isTransientlyPaused() && gainAudioFocus()) {
                        updateNotification();
                        mPlayer.start();
                    }
                    mPlayer.setNormalVolume();
                }
                break;
        }
    }

    /**
     * Records the play for top ranking, resets the bookmark to 0 so the finished track starts over
     * next time, then advances without storing the position. At the end of the list it still calls
     * playOnNextTrack, then detaches the completion listener, pauses, broadcasts the last-song
     * action, rewinds to the first track on a fresh player, removes the notification and stops the
     * service.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        log.d("onCompletion");
        if (mTrackList.isEmpty()) {
            log.e("Tracklist is empty. No action will be done on completion");
            return;
        }
        // The top-ranking bookkeeping applies only to DatabaseTrack. A completed track of any
        // other Track type is skipped there.
        addTopRankingSong(getTrackList().getCurrentTrack());
        storeBookmark(0);
        if (mTrackList.nextTrack(false)) {
            playOnNextTrack(false);
        } else {
            playOnNextTrack(false);
            stopServiceStillShowNotification();
            mPlayer.setOnCompletionListener(null);
            pause(false);
            BroadcastSender.sendLastSongPlayedAction(this);
            mTrackList.setFirstAsCurrentTrack();
            setUpPlayerStateInformator(PlayerState.STOPPED);
            forceCreatePlayer();
            updateWidgets();
            stopForeground(true);
            stopSelf();
        }
    }

	/**
	 * Plays previous video track
	 */
	private boolean playOnPrevious(boolean storePosition) {
	    // isVideo is read after the list moved, so it describes the new track. A video still
	    // waiting for its surface gets the start broadcast even though play returned false; any
	    // other failure broadcasts nothing.
	    boolean isVideo = isCurrentTrackVideo();

	    if (!play(storePosition)) {
	        if (isVideo && isWaitingForPlay()) {
	            BroadcastSender.sendPreviousTrackStartAction(this, isVideo);
	        }

	        return false;
	    }

	    BroadcastSender.sendPreviousTrackStartAction(this, isVideo);

        return true;
	}

	/**
	 * Plays next video track
	 */
	private boolean playOnNextTrack(boolean storePosition) {
	    // Same logic as playOnPrevious, with the next-track start broadcast.
	    boolean isVideo = isCurrentTrackVideo();

	    // If track can not play
        if (!play(storePosition)) {
            if (isVideo && isWaitingForPlay()) {
                BroadcastSender.sendNextTrackStartAction(this, isVideo);
            }

            return false;
        }

        BroadcastSender.sendNextTrackStartAction(this, isVideo);

        return true;
	}

	/**
     * Initialise video playback
     */
    public void initVideoPlayback(SurfaceView surfaceView, SurfaceHolder holder, Display display) {
        // All three must be stored before prepareVideoToPlay, which does nothing while any is
        // missing.
        log.d("initVideoPlayback");
        seSurfaceView(surfaceView);
        setSurfaceHolder(holder);
        setCurrentDisplay(display);
        onInitVideoPlayback();
    }

    private void onInitVideoPlayback() {
        log.d("onInitVideoPlayback");
        prepareVideoToPlay();
    }

	/**
     * Tells if current track is video
     */
    private boolean isCurrentTrackVideo() {
        // false when there is no current track.
        boolean isVideo = mTrackList.getCurrentTrack() != null
                ? mTrackList.getCurrentTrack().isVideo()
                : false;
        return isVideo;
    }

    /**
     * Set up value of the playing or playback state to be able to
     * get it from BaseFragmentActivity
     */
    private void setUpPlayerStateInformator(PlayerState state) {
        // Stores true only for PLAYING or PAUSED; any other state stores false.
        PlayerStateInformator.setPlayingOrPaused(getApplicationContext(), state.equals(PlayerState.PLAYING) || state.equals(PlayerState.PAUSED));
    }

    /**
     * Tells if the track can be played by this service
     *
     * @param track
     */
    private boolean canBePlayed(Track track) {
        // Delegates to the track; false sends play into the waiting-for-play path.
        return track.canBePlayed(this);
    }

     /**
	 * Logs media player errors
	 *
	 * @return
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Logs only; returning false makes MediaPlayer call the completion listener, which
		// advances the list.
		log.v("onError Called");
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			log.v("Media Error, Server Died " + extra);
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			log.v("Media Error, Error Unknown " + extra);
			break;
		}
		return false;
	}

	/**
	 * Logs media player info events
	 *
	 * @return
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Logs only; returning false reports the info as not handled.
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
			log.v("Media Info, Media Info Bad Interleaving " + extra);
			;
			break;
		case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
			log.v("Media Info, Media Info Not Seekable " + extra);
			break;
		case MediaPlayer.MEDIA_INFO_UNKNOWN:
			log.v("Media Info, Media Info Unknown " + extra);
			break;
		case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
			log.v("MediaInfo, Media Info Video Track Lagging " + extra);
			;
		}
		return false;
	}

	/**
     * Return current display
     *
     * @return
     */
    public Display getCurrentDisplay() {
        return mCurrentDisplay;
    }

    /**
     * Return MediaPlayer
     *
     * @return
     */
    public Player getMediaPlayer() {
        return mPlayer;
    }

    /**
     * Return SurfaceView
     *
     * @return
     */
    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    /**
     * Return surface holder of low-level surface to edit its pixels directly.
     *
     * @return
     */
    public SurfaceHolder getSurfaceHolder() {
        return mSurfaceHolder;
    }

    /**
     * Return whether audio or video player is in the waiting for play state
     *
     * @return
     */
    public boolean isWaitingForPlay() {
        return mWaitingForPlay;
    }

    /**
     * Return prepared video track
     *
     * @return
     */
    public Track getPreparedVideoTrack() {
        return mPreparedVideoTrack;
    }

    /**
     * Return TrackList
     *
     * @return
     */
    public TrackList getTrackList() {
        return mTrackList;
    }

    /**
     * Return video player state
     *
     * @return
     */
    public PlayerState getVideoState() {
        return mVideoState;
    }

    /**
     * Set volume
     *
     * @param percentage
     */
    public void setVolume(int percentage) {
        // Converts a percentage to a stream index with integer division, e.g. 50 percent of
        // maximum 15 gives 7; with a maximum of 0 only 0 percent is applied.
        if (mAudioManager != null) {
            int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            if (maxVolume != 0 || percentage == 0)
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, percentage * maxVolume / 100, 0);
        }
    }

    /**
     * Return current percentage volume
     *
     * @return
     */
    public int getVolume() {
        // Reverse of setVolume, rounding down, e.g. index 7 of 15 gives 46; -1 when there is no
        // audio manager or the maximum is 0.
        int percentage = -1;
        if (mAudioManager != null) {
            int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            if (maxVolume == 0)
                return -1;

            percentage = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / maxVolume;
        }

        return percentage;
    }

    @Override
    public void onDrmKeySyncFinished() {
    }

    @Override
    public void onDrmKeySyncStarted() {
    }

    @Override
    public void onDrmError(int stopReason) {
    	 // Shows the DRM stop reason number in the MdjDialog error.
    	 MdjDialog.showError(this, String.format("Error: %s", stopReason));
    }

    public static Intent start(Context context) {
        // Starts the service with no action, so parseIntent only makes sure a track list exists.
        Intent intent = new Intent(context, PlaybackService.class);
        context.startService(intent);
        return intent;
    }

    /**
     * Start playback service to play media from URI
     *
     * @param context
     */
    public static Intent start(Context context, Uri uri) {
        Intent intent = new Intent(context, PlaybackService.class);
        // PLAY_ACTION replaces the whole track list with the URI's content.
        intent.setAction(PlaybackService.PLAY_ACTION);
        intent.setData(uri);
        context.startService(intent);
        return intent;
    }

    /**
     * Start playback service to add media to playlist
     *
     * @param activity
     */
    public static Intent addToPlaylist(Activity activity, Uri[] uris) {
        // ADD_ACTION appends the URIs without clearing the list; the toast is shown right after
        // the start request, before the service has handled it.
        Intent intent = new Intent(activity.getApplicationContext(), PlaybackService.class);
        intent.setAction(PlaybackService.ADD_ACTION);
        intent.putExtra(URI_ARRAY_EXTRA, uris);
        activity.getApplicationContext().startService(intent);
        // User feedback
        Toast.makeText(activity, R.string.tracks_were_added_to_NP, Toast.LENGTH_SHORT).show();
        return intent;
    }

    private void stopServiceStillShowNotification() {
        log.d("Notification - stop Foreground");
        // false keeps the notification visible while the service leaves foreground state.
        this.stopForeground(false);
    }

    /**
     * Saves the player state before pausing, so onPrepared and playAndPause can restore a paused
     * video later.
     */
    public void videoOnPause() {
        log.d("videoOnPause");

        if (mPlayer != null) {
            mVideoState = mPlayer.getState();
            if (mPlayer.isPlaying()) {
                pause();
            }
        }
    }

    public void clearVideoState() {
        mVideoState = null;
    }

    /**
     * Function called on change device volume
     * calculate which volume changed or mute
     */
    private void onChangeDeviceVolume() {
        // With a listener attached it is told of the change and mMutePrev takes the current mute
        // flag. A volume change while muted unmutes and sets mMutePrev, so the next headset event
        // mutes again, e.g. muted, volume key pressed, sound plays, headset unplugged, muted
        // again.
        if (mMuteChangeListener != null) {
            mMuteChangeListener.onVolumeChanged();
            mMutePrev = isMuteVolume();
        }

        if (isMuteVolume()) {
            mMutePrev = true;
            setMuteVolume(false);
        }
    }

    /**
     * Return track by position
     *
     * @param position
     * @return
     */
    public Track getTrack(int position) {
        return mTrackList.getTrack(position);
    }

    /**
     * Store last playing bookmark
     */
    private void storeBookmark() {
        // Only a playing player's position is saved; pause stores its own position.
        if (mPlayer != null && mPlayer.isPlaying()) {
            storeBookmark(mPlayer.getCurrentPosition());
        }
    }

    /**
     * Per-track bookmark; 0 makes the track start from the beginning next time.
     */
    private void storeBookmark(int position) {
        if (mTrackList != null && mTrackList.getCurrentTrack() != null) {
            mTrackList.getCurrentTrack().storeBookmark(this, position);
        }
    }

    /**
     * Get boolean value from SharedPreferences that is mute volume or not
     * @return
     */
    private boolean getMuteVolumeSettings() {
        // false when the flag was never saved.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return sharedPreferences.getBoolean(IS_MUTE_VOLUME_KEY, false);
    }

    /**
     * Save in SharedPreferences Mute volume boolean value
     * @param muteVolumeValue
     */
    private void saveMuteVolumeSettings(boolean muteVolumeValue) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(IS_MUTE_VOLUME_KEY, muteVolumeValue);
        // commit writes synchronously, so an immediate isMuteVolume sees the new value.
        editor.commit();
    }

    /**
     * Return value on whether volume is still muted
     * @return
     */
    public boolean isMuteVolume() {
        // Read from preferences on every call, not from the player.
        return getMuteVolumeSettings();
    }

    /**
     * Mute or unmute the volume
     * @param muteVolumeValue
     */
    public void setMuteVolume(boolean muteVolumeValue) {
        // Applied to both the list and the player, then persisted; with no player yet the list
        // alone receives it.
        if (mTrackList != null) {
            mTrackList.setMuteVolume(muteVolumeValue);
        }
        if (mPlayer != null) {
            mPlayer.setMuteVolume(muteVolumeValue);
        }
        saveMuteVolumeSettings(muteVolumeValue);
    }

    /**
     * Set MuteChangeListener
     * @param muteChangeListener
     */
    public void setMuteChangeListener(MuteChangeListener muteChangeListener) {
        mMuteChangeListener = muteChangeListener;
    }

    /**
     * MuteChangeListener implementation;
     */
    public interface MuteChangeListener {
        /**
         * Called after a mute toggle and after a headset event mutes again; onVolumeChanged
         * follows music stream volume broadcasts.
         */
        void onMuteStatusChanged(boolean isMute);

        void onVolumeChanged();
    }

    /**
     * Set Surface View
     *
     * @param surfaceView
     */
    public void seSurfaceView(SurfaceView surfaceView) {
        // Same effect as setSurfaceView; initVideoPlayback and destroyVideoPlayer call this one.
        mSurfaceView = surfaceView;
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        mSurfaceView = surfaceView;
    }

    /**
     * Set Surface Holder
     *
     * @param surfaceHolder
     */
    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        mSurfaceHolder = surfaceHolder;
    }

    /**
     * Set Display
     *
     * @param currentDisplay
     */
    public void setCurrentDisplay(Display currentDisplay) {
        mCurrentDisplay = currentDisplay;
    }

    /**
     * Clears the video surfaces and releases the player only when the current track is a video, so
     * an audio track keeps playing.
     */
    public void destroyVideoPlayer() {
        log.d("destroyVideoPlayer");
        seSurfaceView(null);
        setSurfaceHolder(null);
        setCurrentDisplay(null);
        setPreparedVideoTrack(null);

        if (mPlayer != null && mTrackList != null) {
            Track track = mTrackList.getCurrentTrack();
            if (track != null && track.isVideo()) {
                releaseMediaPlayer();
            }
        }
    }

    /**
     * Set wait for play
     * @param waitForPlay
     */
    public void setWaitingForPlay(boolean waitForPlay) {
        mWaitingForPlay = waitForPlay;
    }

    /**
     * Check if all necessary objects for video playback are initialized
     *
     * @return
     */
    private boolean isAllInitialized() {
        // All three must be set before a video player is built or started.
        return getSurfaceHolder() != null && getSurfaceView() != null
                && getCurrentDisplay() != null;
    }

    /**
     * Create the player only if there is none yet
     */
    public Player createPlayer() {
        // Creates a player only when none exists; otherwise returns the current one unchanged.
        if (mPlayer == null) {
            forceCreatePlayer();
        }
        return mPlayer;
    }

    /**
     * Force create player and set up necessary listeners.
     * This should be used only in certain exclusive situations, in all other cases use createPlayer instead
     */
    public Player forceCreatePlayer() {
        // Replaces any player: the old one is stopped and released first, then a new
        // AndroidMediaPlayer gets completion, error, info and DRM listeners.
        log.d("forceCreatePlayer");
        releaseMediaPlayer();
        mPlayer = new AndroidMediaPlayer(this);
        mPlayer.setOnCompletionListener(this);
        MediaMonkey.getStoreClient(this).setDrmEventListener(this);
        registerPlayerListener();
        return mPlayer;
    }

    public void registerPlayerListener() {
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
    }

    public void releaseMediaPlayer() {
        if (mPlayer != null) {
            log.d("releaseMediaPlayer");
            mPlayer.stopAndRelease();
            mPlayer = null;
        }
    }

    /**
     * Create new player or init with video file from track list model if player is null
     * For use in video playback
     *
     */
    public boolean prepareVideoToPlay() {
        // Builds a dedicated video player for the current track. It proceeds only when play is
        // waiting or a video state is set, releases the old player, and returns false without a
        // list, a current video track or all three surfaces. Otherwise it sets data source,
        // display, listeners and stream type, prepares and returns true; playback starts in
        // onPrepared.
        log.d("prepareVideoToPlay");

        if (!isWaitingForPlay() && mVideoState == null) {
            log.d("Player is not waiting for play");
            return false;
        }

        releaseMediaPlayer();

        if (getTrackList() == null) {
            log.e("TrackList is null, cant be initialized");
            return false;
        }

        if (getTrackList().getCurrentTrack() == null) {
            log.e("Current track is null, cant be initialized");
            return false;
        }

        if (! getTrackList().getCurrentTrack().isVideo()) {
            log.e("Current track is not VideoTrack: " + getTrackList().getCurrentTrack().getClass().getSimpleName());
            return false;
        }

        if (!isAllInitialized()) {
            log.d("Video playback is not initialized");
            return false;
        }

        forceCreatePlayer();

        // Set necessary properties to mPlayer
        setDataSource();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setDisplay(mSurfaceHolder);
        mPlayer.setOnVideoSizeChangedListener(this);
        mPlayer.setScreenOnWhilePlaying(true);
        mPlayer.setOnCompletionListener(this);
        // Replaces the service's own error listener: server died and unknown errors stop waiting,
        // release the player and broadcast a play error, returning true so completion is not
        // called; other codes return false.
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                String message = "";
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        message = getString(R.string.media_server_died_error_msg);
                        log.printError("Media server died.");
                        setWaitingForPlay(false);
                        releaseMediaPlayer();
                        BroadcastSender.sendPlayFileError(getApplicationContext(), message);
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        message = getString(R.string.unspecified_media_player_error_msg_);
                        log.printError("Unspecified media player error.");
                        setWaitingForPlay(false);
                        releaseMediaPlayer();
                    	BroadcastSender.sendPlayFileError(getApplicationContext(), message);
                        break;
                    default:
                        return false;
                }
                return true;
            }
    	});
        setPreparedVideoTrack(getTrackList().getCurrentTrack());
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // An IllegalStateException only prints and returns false, leaving waiting set; an
        // IOException also clears waiting, releases the player and broadcasts its message.
        try {
            log.d("call prepare media player");
            getTrackList().getCurrentTrack().preparePlayer(mPlayer);
            log.d("prepared no problem");
            return true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            setWaitingForPlay(false);
            releaseMediaPlayer();
            BroadcastSender.sendPlayFileError(getApplicationContext(), e.getMessage());
        }

        return false;
    }

    /**
     * Set prepared track
     *
     * @param track
     */
    public void setPreparedVideoTrack(Track track) {
        mPreparedVideoTrack = track;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // The listener is removed first, so the video is fitted once per preparation.
        mPlayer.setOnVideoSizeChangedListener(null);
        fitVideoToDisplay(mp);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // If the surfaces are gone meanwhile the prepared player is left unused and an idle stop
        // is scheduled.
        log.d("onPrepared");

        if (!isAllInitialized()) {
            log.w("OnPrepared Video playback is not initialized");
            Message msg = mDelayedStopHandler.obtainMessage();
            mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
            return;
        }

        fitVideoToDisplay(mp);

        mPlayer.setOnPreparedListener(null);

        // A PAUSED video state means start, then pause at once. Unless mute is on, the stream is
        // set to 0 first so the short start is not heard; after 50 ms it pauses without storing
        // the position and restores the saved index.
        boolean needPause = mVideoState != null && mVideoState == PlayerState.PAUSED;

        AudioManager audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        int originVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        boolean muteVolume = isMuteVolume();

        if (needPause && !muteVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }

        play();

        if (needPause) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                log.e(Log.getStackTraceString(e));
            }

            pause(false);

            if (!muteVolume) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originVolume, 0);
            }
        }

        // Cleared so later preparations do not pause again.
        mVideoState = null;
    }

}
