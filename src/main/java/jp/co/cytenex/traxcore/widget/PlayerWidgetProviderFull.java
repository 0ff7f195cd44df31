package jp.co.cytenex.traxcore.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.MediaMonkey;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.mdj.MdjImageLoader;
import jp.co.cytenex.traxcore.mdj.MdjJapaneseUtils;
import jp.co.cytenex.traxcore.player.PlaybackService;
import jp.co.cytenex.traxcore.player.Track;
import jp.co.cytenex.traxcore.player.TrackList;
import jp.co.cytenex.traxcore.player.TrackListModel;
import jp.co.cytenex.traxcore.res.DrawablesHelper;

/**
 * PlayerWidgetプロバイダ(Full)
 * <p>
 * 再生中の曲とPlaybackServiceがプリファレンスに保存した状態(再生中、シャッフル、リピート、読み込み中)
 * を表示し、ボタンはPlaybackServiceへアクションを送ります.
 * 
 */
public class PlayerWidgetProviderFull extends AppWidgetProvider {

    private static final Logger log = new Logger(PlayerWidgetProviderFull.class.getSimpleName(), true);

    /**
     * Which parts a widget shows: FULL has artwork, album, previous, repeat and shuffle; COMPACT
     * has artwork and previous; TINY only the title, play/pause and next.
     */
    public enum WidgetType {
        FULL,
        COMPACT,
        TINY
    }

    /**
     * Set by init from the constructor. It decides the layout and which parts updateWidget fills.
     */
    protected WidgetType mWidgetType;

    /**
     * init is overridable and runs from this constructor, before a subclass's field initializers.
     * An override must therefore do nothing but set mWidgetType.
     */
    public PlayerWidgetProviderFull() {
        init();
    }

    /**
     * Sets the widget type; subclasses set their own.
     */
    public void init() {
        mWidgetType = WidgetType.FULL;
    }

    /**
     * Name of the provider class whose widgets this provider draws.
     */
    public String getClassName() {
        return PlayerWidgetProviderFull.class.getName();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // PlaybackService sends the stored ids of every widget type to every provider, so only the
        // ids bound to this provider are drawn here.
        int[] ownIds = getOwnWidgetIds(context, appWidgetManager, appWidgetIds);
        // None of the ids belongs to this provider, so nothing is stored or drawn.
        if (ownIds.length == 0) {
            return;
        }
        // Remembers this provider's ids in PlayerWidgetModel; onDeleted removes them again.
        new PlayerWidgetModel(context).addWidgetIds(ownIds);

        for (int appWidgetId : ownIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        log.d("Widgets deleted");
        // The ids are removed as given, without the provider check that onUpdate makes.
        new PlayerWidgetModel(context).removeWidgetIds(appWidgetIds);
    }

    /**
     * Keeps, in input order and with duplicates, the ids from appWidgetIds that AppWidgetManager
     * lists for getClassName(). A null input gives an empty array. The nested loop is linear in
     * both lists, which stay small for home screen widgets.
     */
    private int[] getOwnWidgetIds(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final List<Integer> own = new ArrayList<Integer>();
        if (appWidgetIds != null) {
            final int[] bound = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClassName()));
            for (int id : appWidgetIds) {
                for (int boundId : bound) {
                    if (id == boundId) {
                        own.add(id);
                        break;
                    }
                }
            }
        }
        final int[] ids = new int[own.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = own.get(i);
        }
        return ids;
    }

    /**
     * FULL falls to the default case.
     */
    private int getLayoutId() {
        switch (mWidgetType) {
            case COMPACT:
                return R.layout.player_widget_compact;
            case TINY:
                return R.layout.player_widget_tiny;
            default:
                return R.layout.player_widget_full;
        }
    }

    /**
     * Builds one widget from the state PlaybackService stored (updateWidgets) and the current track
     * of the stored track list.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        final SharedPreferences prefs = context.getSharedPreferences(PlaybackService.PREF_FILE, Context.MODE_PRIVATE);
        final boolean playing = prefs.getBoolean(PlaybackService.STATE_PLAYER, false);
        // PlaybackService writes both flags. Missing keys read as false, so before the first save
        // the widget shows as idle and not loading.
        final boolean loading = prefs.getBoolean(PlaybackService.TRACK_LIST_LOADING, false);

        // The track may be null, and every use below checks for it.
        final Track track = new TrackListModel(context).getCurrentTrack();

        // A new RemoteViews is built for each widget id. For FULL and COMPACT, the image loader
        // later posts this same object.
        final RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());

        // Title line: the loading progress while the list loads, a hint when there is no track.
        if (loading) {
            // The stored TRACK_LIST_LOADING_COUNT, or 0 if it is absent, fills the format argument
            // of player_widget_loading.
            views.setTextViewText(R.id.widget_title, context.getString(R.string.player_widget_loading,
                    prefs.getInt(PlaybackService.TRACK_LIST_LOADING_COUNT, 0)));
        } else if (track == null) {
            views.setTextViewText(R.id.widget_title, context.getString(R.string.player_widget_no_track));
        } else {
            // The title is shown in full-width katakana, and so are the artist and album below.
            views.setTextViewText(R.id.widget_title, MdjJapaneseUtils.toFullWidthKatakana(track.getTitle()));
        }

        views.setImageViewResource(R.id.widget_play_pause,
                playing ? R.drawable.player_widget_pause : R.drawable.player_widget_play);
        views.setOnClickPendingIntent(R.id.widget_play_pause, getServiceIntent(context, PlaybackService.TOGGLEPAUSE_ACTION));
        views.setOnClickPendingIntent(R.id.widget_next, getServiceIntent(context, PlaybackService.NEXT_ACTION));
        // The title opens the app in every widget type.
        views.setOnClickPendingIntent(R.id.widget_title, getLaunchAppIntent(context));

        // TINY posts its views here and returns. Its layout has no artist, previous button or
        // artwork, so the image loader never runs for it.
        if (mWidgetType == WidgetType.TINY) {
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        }

        // With no track the artist line is left empty instead of showing a hint.
        views.setTextViewText(R.id.widget_artist, track == null ? "" : MdjJapaneseUtils.toFullWidthKatakana(track.getArtist()));
        views.setOnClickPendingIntent(R.id.widget_previous, getServiceIntent(context, PlaybackService.PREVIOUS_ACTION));
        views.setOnClickPendingIntent(R.id.widget_album_art, getLaunchAppIntent(context));

        // Only FULL has the album, shuffle and repeat parts; COMPACT goes straight on to the
        // artwork.
        if (mWidgetType == WidgetType.FULL) {
            views.setTextViewText(R.id.widget_album, track == null ? "" : MdjJapaneseUtils.toFullWidthKatakana(track.getAlbum()));

            final boolean shuffle = prefs.getBoolean(PlaybackService.STATE_SHUFFLE, false);
            views.setImageViewResource(R.id.widget_shuffle,
                    shuffle ? R.drawable.player_widget_shuffle_on : R.drawable.player_widget_shuffle_off);
            views.setOnClickPendingIntent(R.id.widget_shuffle, getServiceIntent(context, PlaybackService.SHUFFLE_ACTION));

            views.setImageViewResource(R.id.widget_repeat, getRepeatDrawable(
                    TrackList.RepeatType.getRepeatState(prefs.getInt(PlaybackService.STATE_REPEAT, 0))));
            views.setOnClickPendingIntent(R.id.widget_repeat, getServiceIntent(context, PlaybackService.REPEAT_ACTION));
        }

        // The loader posts the views itself, now for local artwork or later once remote artwork has
        // been fetched; without artwork the default widget artwork is shown.
        MdjImageLoader.createThumbnailLoader(context).displayImageInWidget(track == null ? null : track.getAlbumArt(),
                appWidgetId, views, R.id.widget_album_art, DrawablesHelper.getDefalutAlbumArtworkIdForWidgets());
    }

    /**
     * Any other value, null included, shows repeat as off.
     */
    private int getRepeatDrawable(TrackList.RepeatType repeat) {
        if (repeat == TrackList.RepeatType.REPEAT_CURRENT) {
            return R.drawable.player_widget_repeat_current;
        } else if (repeat == TrackList.RepeatType.REPEAT_ALL) {
            return R.drawable.player_widget_repeat_all;
        }
        return R.drawable.player_widget_repeat_off;
    }

    /**
     * Starts PlaybackService with the action; the service handles it in parseIntent. From O on
     * the service is started as a foreground service, which it becomes in onCreate.
     */
    private PendingIntent getServiceIntent(Context context, String action) {
        // Every button uses request code 0, yet each gets its own PendingIntent, because the
        // actions differ and Intent.filterEquals compares actions.
        final Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(action);
        // From O on, an app in the background may not start a service with startService.
        // getForegroundService is allowed, provided the service calls startForeground soon after
        // it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, 0, intent, 0);
        }
        return PendingIntent.getService(context, 0, intent, 0);
    }

    private PendingIntent getLaunchAppIntent(Context context) {
        final Intent intent = ((MediaMonkey) context.getApplicationContext()).getIntentToLaunchApp();
        // NEW_TASK is required because the PendingIntent starts the activity from outside any
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, intent, 0);
    }
}
