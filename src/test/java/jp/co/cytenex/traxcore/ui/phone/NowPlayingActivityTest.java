/*
 * Drives the now-playing screen, the mini player bar and the lyrics settings against a
 * PlaybackService built by Robolectric over a two-track PlayerTestLibrary. setUp starts a local
 * lyrics server and points the SDK base URL at it, queues both tracks by playing the first with
 * add_all, and registers the service's binder so every activity binds to that same instance.
 * tearDown undoes these steps in reverse order. Tests press views, call lib.idle() so the service
 * and the looper catch up, then read the service's state or the screen's views. Where the screen
 * starts the service with an intent, the test hands that intent to onStartCommand itself.
 */
package jp.co.cytenex.traxcore.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.valrovex.musicplayer.TangoLibraryActivity;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.dao.PlaylistDao;
import jp.co.cytenex.traxcore.db.dao.PlaylistItemsDao;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.domain.Playlist;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.player.DatabaseTrack;
import jp.co.cytenex.traxcore.player.PlaybackService;
import jp.co.cytenex.traxcore.mdj.ColorListPreference;
import jp.co.cytenex.traxcore.mdj.LyricsSettingsActivity;
import jp.co.cytenex.traxcore.player.PlayerTestLibrary;
import jp.co.cytenex.traxcore.player.TrackList;
import jp.co.cytenex.traxcore.res.DrawablesHelper;
import jp.co.cytenex.traxcore.widget.CheckableImageButton;
import jp.welmerex.sdk.LyricsServerStub;
import jp.welmerex.sdk.SpLyricsView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The now-playing screen shows PlaybackService's track and its controls drive it. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingActivityTest {

    private PlayerTestLibrary lib;
    private Application app;
    private ServiceController<PlaybackService> service;
    private ActivityController<NowPlayingActivity> screen;
    /**
     * Local server that answers the SDK's lyrics requests and records them for inspection.
     */
    private LyricsServerStub lyricsServer;
    /**
     * The second track, kept for its file path in the plain-path test.
     */
    private Media two;

    @Before
    public void setUp() throws Exception {
        lyricsServer = new LyricsServerStub();
        // Set before any screen exists so its lyrics requests go to the local server. It is
        // cleared in tearDown so the property does not leak into later tests.
        System.setProperty("jp.welmerex.sdk.baseUrl", lyricsServer.start());
        lib = new PlayerTestLibrary();
        app = lib.app();
        Media one = lib.addTrack("One", "Alpha", 180000);
        two = lib.addTrack("Two", "Beta", 200000);
        // add_all queues every music item starting from "One", which is why waitForQueue waits for
        // two tracks.
        Intent play = new Intent(app, PlaybackService.class).setAction(PlaybackService.PLAY_ACTION)
                .setData(MediaStore.getItemContentUri(one.getId()))
                .putExtra("add_all", true).putExtra("type", MediaStore.ItemType.MUSIC.get());
        service = Robolectric.buildService(PlaybackService.class, play).create().startCommand(0, 1);
        lib.waitForQueue(service.get(), 2);
        // Binding to this exact instance gives the activities the service the test inspects;
        // without it their controls would have no player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                service.get().onBind(play));
    }

    @After
    public void tearDown() {
        // screen stays null in tests that only build other activities, such as the mini player
        // test.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        service.destroy();
        lib.close();
        System.clearProperty("jp.welmerex.sdk.baseUrl");
        lyricsServer.stop();
    }

    @Test
    public void showsTrackAndControlsDriveTheService() {
        screen = Robolectric.buildActivity(NowPlayingActivity.class).setup();
        lib.idle();
        NowPlayingActivity activity = screen.get();
        assertEquals("One", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("Alpha", ((TextView) activity.findViewById(R.id.artist)).getText().toString());

        // Pause, then next: the title view must follow the service's new current track.
        activity.findViewById(R.id.pause).performClick();
        lib.idle();
        assertTrue(service.get().isPaused());
        activity.findViewById(R.id.next).performClick();
        lib.idle();
        assertEquals("Two", ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void longPressSeekShuffleRepeatAndFavourites() throws Exception {
        screen = Robolectric.buildActivity(NowPlayingActivity.class).setup();
        lib.idle();
        NowPlayingActivity activity = screen.get();
        PlaybackService playback = service.get();

        // holding next seeks forward; the click after the hold does not skip
        View next = activity.findViewById(R.id.next);
        // The hold lasts the long-press timeout plus 450 ms. The assertions only require the
        // position to have moved at least 6000 ms forward, and the title still reading "One" shows
        // the release did not also skip.
        next.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 450));
        next.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        lib.idle();
        assertTrue(playback.getCurrentPlayerPosition() >= 6000);
        assertEquals("One", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        CheckableImageButton shuffle = (CheckableImageButton) activity.findViewById(R.id.shuffle);
        // The button is toggled directly, without a click, and the track list's shuffle flag must
        // mirror its checked state.
        shuffle.setChecked(!playback.getTrackList().isShuffle());
        assertEquals(shuffle.isChecked(), playback.getTrackList().isShuffle());

        TrackList.RepeatType repeat = playback.getTrackList().getRepeat();
        // The dont_repeat button advances the repeat mode by one step, to what RepeatType.next()
        // gives for the mode read before the click.
        activity.findViewById(R.id.dont_repeat).performClick();
        lib.idle();
        assertEquals(repeat.next(), playback.getTrackList().getRepeat());

        // The favourites playlist id comes from default shared preferences; -1 when the key is
        // unset.
        long favourites = PreferenceManager.getDefaultSharedPreferences(app).getLong("favorite_playlist", -1);
        // The unpressed heart adds the track and swaps to the pressed button; pressing that
        // removes it again and swaps back.
        activity.findViewById(R.id.button_favorite_unpress).performClick();
        assertEquals(1, favouriteCount(favourites));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_favorite).getVisibility());
        activity.findViewById(R.id.button_favorite).performClick();
        assertEquals(0, favouriteCount(favourites));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_favorite_unpress).getVisibility());
    }

    @Test
    public void anAudioFileOpenedByItsPlainPathIsPlayed() {
        // The data URI is the track's raw file path rather than a content URI, so the screen has
        // to resolve it to the library item.
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(two.getData()), "audio/mpeg");
        screen = Robolectric.buildActivity(NowPlayingActivity.class, open).setup();
        Intent started;
        // Robolectric only records started services, so each intent the screen started is fed to
        // the running service in order. Start id 2 follows the id 1 used in setUp.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            service.get().onStartCommand(started, 0, 2);
        }
        lib.waitForQueue(service.get(), 1);
        assertEquals("Two", service.get().getTrackList().getCurrentTrack().getTitle());
        assertTrue(service.get().isPlaying());
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void theRepeatButtonTappedBeforeThePlayerIsBoundLeavesTheScreenOpen() {
        // With the service unbindable the screen never gets a player, yet the repeat tap must not
        // close it.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, PlaybackService.class));
        screen = Robolectric.buildActivity(NowPlayingActivity.class).setup();
        screen.get().findViewById(R.id.dont_repeat).performClick();
        lib.idle();
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void anAudioFileOutsideTheLibraryIsPlayedOnTheScreen() throws Exception {
        File loose = new File(Environment.getExternalStorageDirectory(), "Loose.mp3");
        // A four-byte file opening with an ID3 tag header, plus a registered 100 s duration with
        // no preparation delay, so ShadowMediaPlayer can play a file nothing inserted into the
        // library.
        Files.write(loose.toPath(), new byte[] {'I', 'D', '3', 0});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(loose.getPath()), new ShadowMediaPlayer.MediaInfo(100000, 0));
        screen = Robolectric.buildActivity(NowPlayingActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(loose), "audio/mpeg")).setup();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            service.get().onStartCommand(started, 0, 2);
        }
        lib.waitForQueue(service.get(), 1);
        lib.idle();
        assertTrue(service.get().isPlaying());
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void addToPlaylistShareSeekBarAndArt() throws Exception {
        Playlist road = new Playlist();
        road.setTitle("Road");
        long roadId = PlaylistDao.insert(app, road, true).getId();
        screen = Robolectric.buildActivity(NowPlayingActivity.class).setup();
        lib.idle();
        NowPlayingActivity activity = screen.get();
        PlaybackService playback = service.get();
        // Media id of the playing track "One", expected as the single row of Road after the add.
        long one = ((DatabaseTrack) playback.getTrackList().getCurrentTrack()).getMediaId();

        // the menu item opens the add/share dialog, its first row the playlist picker
        assertTrue(shadowOf(activity).clickMenuItem(R.id.add_to_playlist));
        lib.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_song_to_playlist).performClick();
        ListView playlists = null;
        // The playlist list fills asynchronously: poll up to 100 times, 20 ms apart, until a row
        // titled Road appears.
        for (int i = 0; i < 100 && (playlists == null || rowOf(playlists, "Road") < 0); i++) {
            Thread.sleep(20);
            lib.idle();
            playlists = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        }
        int row = rowOf(playlists, "Road");
        shadowOf(playlists).performItemClick(row);
        lib.idle();
        try (Cursor c = PlaylistItemsDao.loadCursor(app, roadId,
                PlaylistItemsDao.PlaylistItemsProjection.LIST_PROJECTION, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getCount());
            // The list projection's _id column carries the media id of the added track.
            assertEquals(one, c.getLong(c.getColumnIndexOrThrow("_id")));
        }

        // share: with a share app installed, its row starts a text share of the playing track
        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.StartActivity");
        // A MAIN/LAUNCHER filter on the added activity is what lets the share dialog list that
        // app's row.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(twitter);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(twitter, launcher);
        activity.findViewById(R.id.bt_share).performClick();
        lib.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_song).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvTwitter).performClick();
        Intent shared = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("com.twitter.android", shared.getComponent().getPackageName());
        // The share text is "Listening to " + artist + "/" + title, with a trailing space.
        assertEquals("Listening to Alpha/One ", shared.getStringExtra(Intent.EXTRA_TEXT));

        // moving the seek bar seeks the service on release
        SeekBar seekbar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The max equals the 180000 ms duration of "One", so progress is in milliseconds.
        assertEquals(180000, seekbar.getMax());
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekbar).getOnSeekBarChangeListener();
        // The start and stop calls bracket the change as a drag would. The seek is sent on stop
        // and must land within 1 s of 90000.
        listener.onStartTrackingTouch(seekbar);
        seekbar.setProgress(90000);
        listener.onStopTrackingTouch(seekbar);
        lib.idle();
        assertEquals(90000, playback.getCurrentPlayerPosition(), 1000);

        // a track without artwork shows the theme's unknown-album art
        ImageView art = (ImageView) activity.findViewById(R.id.album_art);
        // Compares the resource the drawable was created from with the default album art id that
        // DrawablesHelper gives for this activity's theme.
        assertEquals(DrawablesHelper.getDefaultAlbumArtworkId(activity), shadowOf(art.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void miniPlayerBarFollowsThePlayingTrack() {
        Intent songs = new Intent(app, TangoLibraryActivity.class).setData(MediaStore.CONTENT_URI)
                .putExtra("type", MediaStore.ItemType.MUSIC.get());
        ActivityController<TangoLibraryActivity> library = Robolectric.buildActivity(TangoLibraryActivity.class, songs)
                .setup();
        lib.idle();
        // the bar is the view MiniPlayerActivity.onPostCreate put into the additional action bar
        View bar = library.get().getActionBarHelper().getCustomAdditionalActionBar().getChildAt(0);
        assertEquals("One", ((TextView) bar.findViewById(R.id.title)).getText().toString());
        assertEquals("Alpha", ((TextView) bar.findViewById(R.id.details)).getText().toString());

        // Drops the intents recorded during setup so the next getNextStartedService returns the
        // bar's own intent.
        shadowOf(app).clearStartedServices();
        bar.findViewById(R.id.next).performClick();
        Intent next = shadowOf(app).getNextStartedService();
        // The bar sends next as a service intent rather than calling the bound service, so the
        // test delivers it.
        assertEquals("jp.co.cytenex.traxcore.player.PlaybackService.NEXT_ACTION", next.getAction());
        service.get().onStartCommand(next, 0, 2);
        lib.idle();
        assertEquals("Two", ((TextView) bar.findViewById(R.id.title)).getText().toString());
        assertEquals("Beta", ((TextView) bar.findViewById(R.id.details)).getText().toString());
        library.pause().stop().destroy();
    }

    /**
     * Returns the adapter position whose row's text1 reads title, or -1 when none does or the list
     * is still null. Each row is built fresh through getView with no view to reuse.
     */
    private static int rowOf(ListView list, String title) {
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = (TextView) row.findViewById(android.R.id.text1);
            if (text != null && title.equals(text.getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts the playlist's items; a null cursor counts as 0.
     */
    private int favouriteCount(long playlist) {
        try (Cursor c = PlaylistItemsDao.loadCursor(app, playlist,
                PlaylistItemsDao.PlaylistItemsProjection.LIST_PROJECTION, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    @Test
    public void lyricsOfThePlayingTrackAreAskedForAndTheLicenceRefusalShown() throws Exception {
        screen = Robolectric.buildActivity(NowPlayingActivity.class).setup();
        View error = screen.get().findViewById(R.id.lyrics_error);
        // Lyrics are fetched over the network off the main thread: poll up to 500 times, 20 ms
        // apart (10 s), until the error view shows.
        for (int i = 0; i < 500 && error.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            lib.idle();
        }
        assertEquals(View.VISIBLE, error.getVisibility());
        // The server refuses the request, and the screen shows that refusal as the maintenance
        // title with its reload button visible.
        assertEquals(app.getString(R.string.mdj_lyrics_maintenance_title),
                ((TextView) screen.get().findViewById(R.id.lyrics_error_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.lyrics_error_reload).getVisibility());
        // The first recorded request carries the playing track's title and artist.
        LyricsServerStub.Request sent = lyricsServer.getRequests().get(0);
        assertEquals("One", sent.params.get("key_title"));
        assertEquals("Alpha", sent.params.get("key_artist"));
    }

    @Test
    public void lyricsSettingsChangeHowTheLyricsViewDraws() {
        screen = Robolectric.buildActivity(NowPlayingActivity.class).setup();
        SpLyricsView lyrics = (SpLyricsView) screen.get().findViewById(R.id.lyrics);
        // The line container is the second child of the lyrics view's first child.
        LinearLayout lines = (LinearLayout) ((ViewGroup) lyrics.getChildAt(0)).getChildAt(1);
        // Default size 16sp, centred lines, and the initial colour read from mOverTextColor.
        assertEquals(sp(16), lyrics.getTextSize(), 0.01f);
        assertEquals(Gravity.CENTER_HORIZONTAL, lines.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(0xFFF4663A, (int) ReflectionHelpers.getField(lyrics, "mOverTextColor"));

        // The screen is paused while the settings activity is in front and resumed afterwards, as
        // when the user goes there and back.
        screen.pause();
        ActivityController<LyricsSettingsActivity> settings =
                Robolectric.buildActivity(LyricsSettingsActivity.class).setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        choose(fragment, "mdj_lyrics_setting_alignment", "left");
        choose(fragment, "mdj_lyrics_setting_size", "large");
        // the colour list is the app's own dialog: tap its "Blue" row
        ColorListPreference color = (ColorListPreference) fragment.findPreference("mdj_lyrics_setting_color");
        // ColorListPreference opens its own dialog; findList digs its ListView out of the decor
        // view and row 1 is chosen.
        color.performClick();
        ListView rows = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        shadowOf(rows).performItemClick(1);
        lib.idle();
        assertEquals("Colour: Blue", color.getSummary().toString());
        settings.pause().stop().destroy();

        screen.resume();
        lib.idle();
        // After resume, "large" shows as 20sp, "left" as Gravity.LEFT, and the colour field holds
        // the chosen value.
        assertEquals(sp(20), lyrics.getTextSize(), 0.01f);
        assertEquals(Gravity.LEFT, lines.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(0xFF3A9BF4, (int) ReflectionHelpers.getField(lyrics, "mOverTextColor"));
    }

    /** Taps the list preference's row, then the entry of the value in the dialog the row opens. */
    public static void choose(PreferenceFragmentCompat fragment, String key, String value) {
        ListPreference preference = fragment.findPreference(key);
        RecyclerView rows = fragment.getListView();
        // The preference list's adapter implements PreferencePositionCallback, which maps a
        // preference to its adapter position.
        int position = ((PreferenceGroup.PreferencePositionCallback) rows.getAdapter())
                .getPreferenceAdapterPosition(preference);
        // findViewHolderForAdapterPosition needs the row to be laid out, so the preference must be
        // on screen in the fragment's list.
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // findIndexOfValue maps the stored value to its entry row; a value that is not among the
        // entries gives -1.
        shadowOf(entries).performItemClick(preference.findIndexOfValue(value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search returning the first ListView in child order, or null if the tree holds
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Converts sp to pixels with the app's display metrics, so expected sizes compare in the same
     * unit the view reports.
     */
    private float sp(float size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, app.getResources().getDisplayMetrics());
    }
}
