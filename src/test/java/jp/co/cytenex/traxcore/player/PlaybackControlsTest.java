/*
 * Starts PlaybackService playing the first of two library tracks, then checks two control paths.
 * The first path uses the buttons of the posted notification's content view, whose PendingIntents
 * start PlaybackControlService. The second sends media-button key events to
 * MediaButtonIntentReceiver. Each action is followed by lib.idle, so the service's state is read
 * after its work has run. tearDown destroys the service and closes the fixture after each test.
 */
package jp.co.cytenex.traxcore.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The foreground notification's buttons and the hardware media buttons reach PlaybackService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackControlsTest {

    private PlayerTestLibrary lib;
    /**
     * Kept so that tearDown can destroy the service that setUp started.
     */
    private ServiceController<PlaybackService> controller;
    private PlaybackService service;

    @Before
    public void setUp() throws Exception {
        lib = new PlayerTestLibrary();
        Media one = lib.addTrack("One", "Alpha", 180000);
        lib.addTrack("Two", "Beta", 200000);
        // Playing One's URI with add_all queues the whole music library, starting at One.
        Intent intent = lib.serviceIntent(PlaybackService.PLAY_ACTION, MediaStore.getItemContentUri(one.getId()))
                .putExtra("add_all", true).putExtra("type", MediaStore.ItemType.MUSIC.get());
        controller = Robolectric.buildService(PlaybackService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        // The track list is filled asynchronously, so setUp polls up to 200 × 20 ms until both
        // tracks are queued.
        for (int i = 0; i < 200 && service.getTrackList().getTracks().size() < 2; i++) {
            Thread.sleep(20);
        }
        lib.idle();
    }

    @After
    public void tearDown() {
        controller.destroy();
        lib.close();
    }

    @Test
    public void notificationShowsTrackAndItsButtonsReachTheService() throws Exception {
        View view = notificationView();
        assertEquals("One", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("Alpha", ((TextView) view.findViewById(R.id.artist)).getText().toString());

        // The first of the pause ids that is visible is clicked; the service must then report that
        // it is paused.
        click(visible(view, R.id.pause_dark, R.id.pause_light));
        assertTrue(service.isPaused());

        // Fetched again because pausing posts a new notification with different buttons.
        view = notificationView();
        click(visible(view, R.id.next_dark, R.id.next_light));
        assertEquals("Two", service.getTrackList().getCurrentTrack().getTitle());
    }

    @Test
    public void mediaButtonTogglesPlaybackOncePerPress() {
        // Playback is running after setUp, so the first press pauses it.
        sendKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(service.isPaused());
        sendKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue("the release of the key does not toggle again", service.isPaused());
        // The play/pause key's press resumes playback.
        sendKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(service.isPlaying());
        sendKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Two", service.getTrackList().getCurrentTrack().getTitle());
    }

    private void sendKey(int action, int code) {
        // The receiver is called directly with the KeyEvent extra, the form in which a
        // media-button intent carries the key.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code));
        new MediaButtonIntentReceiver().onReceive(lib.app, intent);
        lib.idle();
    }

    /** The notification is built off the main thread; waits for it and inflates its content view. */
    private View notificationView() throws InterruptedException {
        NotificationManager manager = lib.app.getSystemService(NotificationManager.class);
        Notification notification = null;
        // The notification is posted from another thread, so this polls up to 200 rounds of idle
        // and a 20 ms sleep.
        for (int i = 0; i < 200; i++) {
            lib.idle();
            notification = shadowOf(manager).getNotification(PlaybackService.NOTIFICATION_ID);
            if (notification != null) {
                break;
            }
            Thread.sleep(20);
        }
        assertNotNull("the playback notification is posted", notification);
        // Cancelling it makes the next call wait for a newly posted notification instead of
        // reading this one again.
        manager.cancelAll();
        ViewGroup parent = new FrameLayout(lib.app);
        // Inflates the RemoteViews into real views whose buttons can be clicked.
        return notification.contentView.apply(lib.app, parent);
    }

    /**
     * Returns the first of the given ids that exists and is visible, so either of the dark and
     * light button variants is accepted.
     */
    private static View visible(View root, int... ids) {
        for (int id : ids) {
            View v = root.findViewById(id);
            if (v != null && v.getVisibility() == View.VISIBLE) {
                return v;
            }
        }
        throw new AssertionError("no visible button");
    }

    /** A click sends the button's PendingIntent; PlaybackControlService handles the started intent. */
    private void click(View button) {
        button.performClick();
        // Robolectric records the service started when the button's PendingIntent is sent.
        Intent started = shadowOf(lib.app).getNextStartedService();
        assertNotNull(started);
        assertEquals(PlaybackControlService.class.getName(), started.getComponent().getClassName());
        // Runs PlaybackControlService by hand with the recorded intent, which is how the click
        // reaches PlaybackService.
        Robolectric.buildIntentService(PlaybackControlService.class, started).create().startCommand(0, 1);
        lib.idle();
    }
}
