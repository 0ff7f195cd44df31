/*
 * Drives the video screen against a PlaybackService that is created without a start intent and
 * whose binder setUp registers so the screen binds to it. addVideo writes a small file under
 * Movies, gives ShadowMediaPlayer its duration, and inserts a row into the platform video
 * provider. Tests open the screen on that row, either directly or through the library's Movies
 * page, feed the intents the screen started to the service, and wait for the queue. They check
 * queueing, playback state, the overlay pause/play buttons and seek bar, and that controls tapped
 * with no bound player leave the screen open.
 */
package jp.co.cytenex.traxcore.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.valrovex.musicplayer.TangoLibraryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.player.PlaybackService;
import jp.co.cytenex.traxcore.player.PlayerTestLibrary;
import jp.co.cytenex.traxcore.player.Track;
import jp.co.cytenex.traxcore.sync.ms.VideoSync;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The video screen plays a video of the MediaStore and its overlay controls drive the playback. */
@RunWith(RobolectricTestRunner.class)
public class NowVideoPlayingActivityTest {

    private PlayerTestLibrary lib;
    private Application app;
    private ServiceController<PlaybackService> service;
    private ActivityController<NowVideoPlayingActivity> screen;

    @Before
    public void setUp() throws Exception {
        lib = new PlayerTestLibrary();
        app = lib.app();
        // Created but never started here, so its queue comes only from the intents the screen
        // starts.
        service = Robolectric.buildService(PlaybackService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                service.get().onBind(new Intent(app, PlaybackService.class)));
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        service.destroy();
        lib.close();
    }

    /** A video file the MediaStore knows (and the host player can play); returns its MediaStore uri. */
    private Uri addVideo(String title, int durationMs) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Movies");
        dir.mkdirs();
        File file = new File(dir, title + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds 64 zero bytes. The duration the player reports comes from the
            // MediaInfo registered below, whose second argument is a preparation delay of 0.
            out.write(new byte[64]);
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("title", title);
        values.put("duration", durationMs);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // Returns the content URI of the new row in the external video table.
        return app.getContentResolver().insert(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Hands the intents the screen started to the service, as the system would. */
    private void deliverStartedServices() {
        Intent started;
        // Loops until no recorded intent is left, so several starts in a row all reach the service
        // in order.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            service.get().onStartCommand(started, 0, 2);
        }
    }

    @Test
    public void aVideoTappedOnTheMoviesPageIsQueuedOnTheVideoScreen() throws Exception {
        addVideo("Clip", 90000);
        // Syncs the provider's videos so the library's video list has the clip at row 0.
        new VideoSync(app, app.getContentResolver()).sync();
        // the sidebar's Movies row opens the library on the videos
        Intent movies = new Intent(app, TangoLibraryActivity.class).setData(MediaStore.CONTENT_URI)
                .putExtra("type", MediaStore.ItemType.VIDEO.get());
        TangoLibraryActivity library = Robolectric.buildActivity(TangoLibraryActivity.class, movies).setup().get();
        lib.idle();
        ListView list = ((ListFragment) library.getSupportFragmentManager().findFragmentById(R.id.root_container))
                .getListView();
        // Clicks row 0 with its own view and id, as a tap would; the library then starts the video
        // screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        lib.idle();

        // The intent the library started becomes the video screen's launch intent.
        screen = Robolectric.buildActivity(NowVideoPlayingActivity.class, shadowOf(library).getNextStartedActivity())
                .create().start().postCreate(null).resume();
        deliverStartedServices();
        lib.waitForQueue(service.get(), 1);
        assertEquals("Clip", service.get().getTrackList().getCurrentTrack().getTitle());
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void playsAVideoOfTheLibraryAndItsOverlayControlsDriveIt() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each ShadowMediaPlayer as it is created so the seek delay can be set on all of
        // them later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Uri video = addVideo("Clip", 90000);
        shadowOf(app).clearStartedServices();
        Intent open = new Intent(app, NowVideoPlayingActivity.class).setDataAndType(video, "video/mp4");
        screen = Robolectric.buildActivity(NowVideoPlayingActivity.class, open).create().start().postCreate(null)
                .resume();
        deliverStartedServices();
        lib.waitForQueue(service.get(), 1);
        // visible() attaches the window so views get a size, which the seek bar's touch
        // coordinates below depend on.
        screen.visible();
        lib.idle();
        // the system creates the screen's surface
        SurfaceView surface = (SurfaceView) screen.get().findViewById(R.id.surface_view);
        SurfaceHolder holder = surface.getHolder();
        // Robolectric creates no real surface, so each callback registered on the holder is told
        // the surface exists.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        lib.idle();

        PlaybackService playback = service.get();
        Track track = playback.getTrackList().getCurrentTrack();
        assertTrue(track.isVideo());
        assertEquals("Clip", track.getTitle());
        assertTrue(playback.isPlaying());
        NowVideoPlayingActivity activity = screen.get();
        assertEquals("Clip", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        activity.findViewById(R.id.pause).performClick();
        lib.idle();
        assertTrue(playback.isPaused());
        activity.findViewById(R.id.play).performClick();
        lib.idle();
        assertTrue(playback.isPlaying());

        SeekBar seekbar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(90000, seekbar.getMax());
        // a finger drags the thumb to the middle of the bar and holds it there while the player
        // takes its time to seek and the position display keeps refreshing
        for (ShadowMediaPlayer player : players) {
            // With a 1500 ms seek delay the player is still seeking while the finger keeps
            // holding.
            player.setSeekDelay(1500);
        }
        float y = seekbar.getHeight() / 2f;
        // x of the track's centre: left padding plus half the width between the paddings, so it
        // maps to about 90000 / 2 = 45000 ms.
        float middle = seekbar.getPaddingLeft()
                + (seekbar.getWidth() - seekbar.getPaddingLeft() - seekbar.getPaddingRight()) / 2f;
        // Down at half the centre's x, then a move to the centre: the drag, not the first touch,
        // sets where the thumb rests.
        seekbar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, middle / 2, y, 0));
        seekbar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, middle, y, 0));
        // 1600 ms outlasts the 1500 ms seek delay while the finger still holds, and the position
        // must read 45000 within 1 s, not be pulled back by the refreshing display.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(45000, playback.getCurrentPlayerPosition(), 1000);
        // After release the position must stay at the midpoint.
        seekbar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, middle, y, 0));
        lib.idle();
        assertEquals(45000, playback.getCurrentPlayerPosition(), 1000);
    }

    @Test
    public void controlsTappedBeforeThePlayerIsBoundLeaveTheScreenOpen() throws Exception {
        Uri video = addVideo("Clip", 90000);
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, PlaybackService.class));
        Intent open = new Intent(app, NowVideoPlayingActivity.class).setDataAndType(video, "video/mp4");
        screen = Robolectric.buildActivity(NowVideoPlayingActivity.class, open).create().start().postCreate(null)
                .resume().visible();
        NowVideoPlayingActivity activity = screen.get();
        // Each control is tapped in turn with no player bound; none of them may finish the
        // activity.
        for (int id : new int[]{R.id.previous, R.id.next, R.id.shuffle, R.id.dont_repeat}) {
            activity.findViewById(id).performClick();
        }
        lib.idle();
        assertFalse(activity.isFinishing());
    }
}
