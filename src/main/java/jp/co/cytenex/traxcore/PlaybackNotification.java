/*
 * Builds and posts the ongoing playback notification: a custom RemoteViews layout with album art
 * or a placeholder icon, title and artist converted to full-width katakana, and theme-specific
 * play, pause and next buttons whose clicks send actions to the playback services. The constructor
 * and notification() build the same views; both post the result under id 1, so each call replaces
 * the last one shown. The static isColorDark and isNotificationTextDark helpers find the
 * platform's notification text colour once by inflating a default notification and searching it
 * for a sample TextView, then cache that colour and size in static fields.
 */
package jp.co.cytenex.traxcore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import jp.co.cytenex.traxcore.mdj.MdjJapaneseUtils;
import jp.co.cytenex.traxcore.player.PlaybackControlService;
import jp.co.cytenex.traxcore.player.PlaybackService;
import jp.co.cytenex.traxcore.player.Track;

/**
 * Media Playback ongoing notification.
 */

@SuppressWarnings("deprecation")
public class PlaybackNotification extends Notification {

    /**
     * Lazily created by getInstance; the field is public, so code that assigns it directly
     * bypasses that lazy creation.
     */
    public static PlaybackNotification INSTANCE = null;

    /**
     * Null until a lookup succeeds; once set, isColorDark(Context) answers from it without
     * inflating views again.
     */
    private static Integer notification_text_color = null;
    /**
     * Holds 11 until recurseGroupColor overwrites it with the sample text's size converted from
     * pixels to scaled pixels.
     */
    private static float notification_text_size = 11;
    private static final String COLOR_SEARCH_RECURSE_TIP = "SOME_SAMPLE_TEXT";

    private static final Logger log = new Logger(PlaybackNotification.class.getSimpleName(), true);
    public static final Object monitor = new Object();

    /** Context to load remote views. */
    private Context mContext;

    public static synchronized PlaybackNotification getInstance() {
        if (INSTANCE == null)
            INSTANCE = new PlaybackNotification();
        return INSTANCE;
    }

    public PlaybackNotification() {
        super();
    }

    /**
     * Tests the cached notification_text_color (both callers pass that same field): the colour
     * counts as dark only when red, green and blue are all at most 128, so 0xFF808080 is dark and
     * 0xFF818181 is light.
     */
    private static boolean isColorDark(int color){
        if(Color.red(notification_text_color) > 128)
            return false;
        if(Color.green(notification_text_color)> 128)
            return false;
        if(Color.blue(notification_text_color)> 128)
            return false;
        return true;
    }

    public static boolean isColorDark(Context context) {

        if (notification_text_color != null) {
            return isColorDark(notification_text_color);
        }

        try {
            Notification notf = new Notification();
            LinearLayout row = new LinearLayout(context);

            // Inflates the default notification layout into a throwaway row so its TextViews carry
            // the platform's real text colour and size.
            ViewGroup result = (ViewGroup) notf.contentView.apply(context, row);
            // The colour is re-checked after the search, so an unsuccessful search falls through
            // to the default answer below.
            if (recurseGroupColor(context, result) && notification_text_color != null) {
                return isColorDark(notification_text_color);
            }

            row.removeAllViews();

        } catch (Exception e) {
            notification_text_color = android.R.color.black;
            log.w("extractColors exception");
        }

        // Reached when the sample text was not found or an exception occurred; dark text is the
        // default.
        return true;

    }

    /**
     * Tells us if current notification style uses a dark or light background
     *
     * @return true-if we should use dark notification icons
     */
    public static boolean isNotificationTextDark(Context context) {

        // Below Gingerbread the answer is always dark text, without any layout lookup.
        if (Utils.isApiLevelAtLeast(Build.VERSION_CODES.GINGERBREAD)) {

            if (isColorDark(context)) {
                log.d("ColorText is dark!");
                return true;
            } else {
                log.d("ColorText is light!");
                return false;
            }

        } else {
            return true;
        }

    }

    /**
     * Private method to find text color
     *
     * @return true if the sample text was found
     */
    private static boolean recurseGroupColor(Context context, ViewGroup gp) {
        int count = gp.getChildCount();

        for (int i = 0; i < count; ++i) {

            // Children are visited in order; a matching TextView ends the search, and the result
            // of the first nested ViewGroup decides the outcome, so siblings after that group are
            // not searched.
            if (gp.getChildAt(i) instanceof TextView) {

                TextView txt = (TextView) gp.getChildAt(i);

                if (COLOR_SEARCH_RECURSE_TIP.equals(txt.getText().toString())) {
                    notification_text_color = txt.getTextColors().getDefaultColor();
                    notification_text_size = txt.getTextSize();

                    DisplayMetrics metrics = new DisplayMetrics();
                    WindowManager wmWhile = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    wmWhile.getDefaultDisplay().getMetrics(metrics);
                    // Turns the pixel size into scaled pixels: for example 33 px at a
                    // scaledDensity of 3.0 gives 11.
                    notification_text_size /= metrics.scaledDensity;

                    return true;
                }

            } else if (gp.getChildAt(i) instanceof ViewGroup) {
                return recurseGroupColor(context, (ViewGroup) gp.getChildAt(i));
            }

        }

        return false;
    }

    /**
     * Sets the legacy Notification fields (icon, contentView, flags, contentIntent) on this object
     * and also builds a separate NotificationCompat notification from the same views, which it
     * posts as id 1 when a NotificationManager is available.
     */
    public PlaybackNotification(Context context, Track track, boolean isPlaying, boolean enabled, boolean isLightTheme) {

        mContext = context;

        icon = R.drawable.ic_notification_transparent;

        final int pauseId;
        final int nextId;
        final int playId;
        final int hiddenPauseId;
        final int hiddenNextId;
        final int hiddenPlayId;

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);

        // With album art the artwork view is shown and the placeholder image hidden; without it
        // the reverse, with the edit icon as placeholder.
        if(track.getAlbumArt()!=null) {
            contentView.setViewVisibility(R.id.image, View.GONE);
            contentView.setViewVisibility(R.id.album_art, View.VISIBLE);
            track.setAlbumArtwork(context, contentView, R.id.album_art);
        } else {
            contentView.setViewVisibility(R.id.image, View.VISIBLE);
            contentView.setViewVisibility(R.id.album_art, View.GONE);
            contentView.setImageViewResource(R.id.image, R.drawable.ic_notification_edit);
        }

        contentView.setTextViewText(R.id.title, MdjJapaneseUtils.toFullWidthKatakana(track.getTitle()));
        contentView.setTextViewText(R.id.artist, MdjJapaneseUtils.toFullWidthKatakana(track.getArtist()));

        // A light theme uses the *_light buttons and a dark theme the *_dark ones; the set
        // computed below is hidden so only one colour of each button shows.
        pauseId = !isLightTheme ? R.id.pause_dark : R.id.pause_light;
        nextId = !isLightTheme ? R.id.next_dark : R.id.next_light;
        playId = !isLightTheme ? R.id.play_dark : R.id.play_light;

        hiddenPauseId = !isLightTheme ? R.id.pause_light : R.id.pause_dark;
        hiddenNextId = !isLightTheme ? R.id.next_light : R.id.next_dark;
        hiddenPlayId = !isLightTheme ? R.id.play_light : R.id.play_dark;

        contentView.setViewVisibility(hiddenPlayId, View.GONE);
        contentView.setViewVisibility(hiddenPauseId, View.GONE);
        contentView.setViewVisibility(hiddenNextId, View.GONE);

        // Below Honeycomb the visible buttons are hidden too, leaving no playback controls in the
        // notification.
        if (!Utils.isApiLevelAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
            // kill last 3
            contentView.setViewVisibility(playId, View.GONE);
            contentView.setViewVisibility(pauseId, View.GONE);
            contentView.setViewVisibility(nextId, View.GONE);
        } else {
            // Pause is shown only while playing and play only while not, so exactly one of them is
            // visible; next is always visible.
            preparePauseButton(contentView, context, pauseId, isPlaying);
            preparePlayButton(contentView, context, playId, isPlaying);
            prepareNextButton(contentView, context, nextId, enabled);
        }

        this.contentView = contentView;

        flags = Notification.FLAG_ONGOING_EVENT;

        // Tapping the notification opens whatever launch intent the MediaMonkey subclass returns;
        // NEW_TASK is needed because the PendingIntent fires outside an activity.
        final Intent nowPlayingIntent = ((MediaMonkey) context.getApplicationContext()).getIntentToLaunchApp();
        nowPlayingIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        nowPlayingIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        nowPlayingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 1, nowPlayingIntent, 0);
        tickerText = null;

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final String myChannelId = "my_channel_01";

        // On API 26 and up the channel id given here is replaced below by the package name.
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, myChannelId)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_notification_transparent)
                .setColor(0xFFFFFFFF);

        if (mNotifyMgr != null) {

            if (Build.VERSION.SDK_INT >= 26) {
                mBuilder.setCustomContentView(contentView);
                mBuilder.setChannelId(context.getPackageName());
                // The channel is keyed by the package name with low importance, and lights and
                // vibration are turned off.
                NotificationChannel notificationChannel = new NotificationChannel(context.getPackageName(), "Channel human readable title", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                mNotifyMgr.createNotificationChannel(notificationChannel);
            }

            Notification mNotification = mBuilder.build();
            // Ongoing flag and maximum priority are set on the built notification directly, after
            // build.
            mNotification.flags = FLAG_ONGOING_EVENT;
            mNotification.priority = Notification.PRIORITY_MAX;
            mNotifyMgr.notify(1, mNotification);
        }

    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager notificationManager) {
        String channelId = "my_channel_01";

        // Adjusts the existing channel with id my_service_channelid, when there is one, to low
        // importance, private lockscreen visibility and no sound.
        NotificationChannel channel = notificationManager.getNotificationChannel("my_service_channelid");

        if (channel != null) {

            channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            channel.setSound(null, null);

            notificationManager.createNotificationChannel(channel);

        }

        // Returns the fixed id my_channel_01 whether or not the looked-up channel exists.
        return channelId;
    }

    /**
     * Repeats the constructor's view setup, then builds the notification through
     * NotificationCompat under the id from createNotificationChannel, posts it as id 1 when a
     * manager was obtained, and returns it either way.
     */
    public Notification notification(Context context, Track track, boolean isPlaying, boolean enabled, boolean isLightTheme) {

        mContext = context;

        icon = R.drawable.ic_notification_transparent;

        final int pauseId;
        final int nextId;
        final int playId;
        final int hiddenPauseId;
        final int hiddenNextId;
        final int hiddenPlayId;

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);

        if(track.getAlbumArt()!=null) {
            contentView.setViewVisibility(R.id.image, View.GONE);
            contentView.setViewVisibility(R.id.album_art, View.VISIBLE);
            track.setAlbumArtwork(context, contentView, R.id.album_art);
        } else {
            contentView.setViewVisibility(R.id.image, View.VISIBLE);
            contentView.setViewVisibility(R.id.album_art, View.GONE);
            contentView.setImageViewResource(R.id.image, R.drawable.ic_notification_edit);
        }

        contentView.setTextViewText(R.id.title, MdjJapaneseUtils.toFullWidthKatakana(track.getTitle()));
        contentView.setTextViewText(R.id.artist, MdjJapaneseUtils.toFullWidthKatakana(track.getArtist()));

        pauseId = !isLightTheme ? R.id.pause_dark : R.id.pause_light;
        nextId = !isLightTheme ? R.id.next_dark : R.id.next_light;
        playId = !isLightTheme ? R.id.play_dark : R.id.play_light;

        hiddenPauseId = !isLightTheme ? R.id.pause_light : R.id.pause_dark;
        hiddenNextId = !isLightTheme ? R.id.next_light : R.id.next_dark;
        hiddenPlayId = !isLightTheme ? R.id.play_light : R.id.play_dark;

        contentView.setViewVisibility(hiddenPlayId, View.GONE);
        contentView.setViewVisibility(hiddenPauseId, View.GONE);
        contentView.setViewVisibility(hiddenNextId, View.GONE);

        if (!Utils.isApiLevelAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
            // kill last 3
            contentView.setViewVisibility(playId, View.GONE);
            contentView.setViewVisibility(pauseId, View.GONE);
            contentView.setViewVisibility(nextId, View.GONE);
        } else {
            preparePauseButton(contentView, context, pauseId, isPlaying);
            preparePlayButton(contentView, context, playId, isPlaying);
            prepareNextButton(contentView, context, nextId, enabled);
        }

        this.contentView = contentView;

        flags = Notification.FLAG_ONGOING_EVENT;

        final Intent nowPlayingIntent = ((MediaMonkey) context.getApplicationContext()).getIntentToLaunchApp();
        nowPlayingIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        nowPlayingIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        nowPlayingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 1, nowPlayingIntent, 0);
        tickerText = null;

        String channelId = "";

        NotificationManager mNotifyMgr = null;

        // The manager is fetched only on API 23 and up; below that it stays null and the
        // notification is built and returned but not posted here.
        if (Build.VERSION.SDK_INT >= 23) {
            mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Every API level from 26 also passes the 23 check above, so createNotificationChannel
        // always receives a non-null manager.
        if (Build.VERSION.SDK_INT >= 26) {
            channelId = createNotificationChannel(mNotifyMgr);
        }

        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, channelId)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_notification_transparent)
                .setColor(0xFFFFFFFF);

        mBuilder.setCustomContentView(contentView);

        Notification notification = mBuilder.build();

        notification.flags = Notification.FLAG_ONGOING_EVENT;

        if (mNotifyMgr != null) {
            mNotifyMgr.notify(1, notification);
        }

        return notification;
    }

    private void preparePlayButton(RemoteViews contentView, Context context, int id, boolean status) {
        // Hidden while playing; when shown, a tap sends TOGGLEPAUSE_ACTION to PlaybackService on
        // every API level.
        if (status) {
            contentView.setViewVisibility(id, View.GONE);
        } else {
            contentView.setViewVisibility(id, View.VISIBLE);
            Intent playButtonIntent = new Intent(context, PlaybackService.class);
            playButtonIntent.setAction("jp.co.cytenex.traxcore.player.PlaybackService.TOGGLEPAUSE_ACTION");
            PendingIntent pendingMediaButtonIntent = PendingIntent.getService(context,
                    0, playButtonIntent, 0);
            contentView.setOnClickPendingIntent(id, pendingMediaButtonIntent);
        }
    }

    private void prepareNextButton(RemoteViews contentView, Context context, int id, boolean enabled) {
        PendingIntent pendingOnClickIntent;
        // Next stays visible in both states; enabled only decides where a tap goes.
        contentView.setViewVisibility(id, View.VISIBLE);
        if (enabled) {
            Intent nextButtonIntent;
            // Above API 21 the skip goes to PlaybackControlService, otherwise to PlaybackService;
            // the extra marks the request as coming from the notification button.
            if (Build.VERSION.SDK_INT > 21) {
                nextButtonIntent = new Intent(context, PlaybackControlService.class);
            } else {
                nextButtonIntent = new Intent(context, PlaybackService.class);
            }
            nextButtonIntent.setAction("jp.co.cytenex.traxcore.player.PlaybackService.NEXT_ACTION");
            nextButtonIntent.putExtra("notification_next_button",true);
            pendingOnClickIntent = PendingIntent.getService(
                    context, 0, nextButtonIntent, 0);
        } else {
            // When next is disabled, a click opens the package's HomeActivity by class name instead
            // of skipping.
            pendingOnClickIntent = PendingIntent.getActivity(
                    context, 0, new Intent().setClassName(context, context.getPackageName() + ".HomeActivity"), 0);
        }
        contentView.setOnClickPendingIntent(id, pendingOnClickIntent);
    }

    /**
     * Used to toggle pause/play state
     */
    private void preparePauseButton(RemoteViews contentView, Context context, int id, boolean status) {
        // Mirror of preparePlayButton: hidden while paused; when shown, TOGGLEPAUSE_ACTION goes to
        // PlaybackControlService above API 21 and to PlaybackService otherwise.
        if (!status) {
            contentView.setViewVisibility(id, View.GONE);
        } else {
            contentView.setViewVisibility(id, View.VISIBLE);
            Intent pauseButtonIntent;
            if (Build.VERSION.SDK_INT > 21) {
                pauseButtonIntent = new Intent(context, PlaybackControlService.class);
            } else {
                pauseButtonIntent = new Intent(context, PlaybackService.class);
            }
            pauseButtonIntent.setAction("jp.co.cytenex.traxcore.player.PlaybackService.TOGGLEPAUSE_ACTION");
            PendingIntent pendingPauseButtonIntent = PendingIntent.getService(context,
                    0, pauseButtonIntent, 0);
            contentView.setOnClickPendingIntent(id, pendingPauseButtonIntent);
        }
    }

}
