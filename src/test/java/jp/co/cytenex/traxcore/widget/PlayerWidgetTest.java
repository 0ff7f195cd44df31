/*
 * Drives both home-screen widget providers through Robolectric's shadow AppWidgetManager while a
 * PlaybackService built by Robolectric plays a two-track queue from PlayerTestLibrary. Each check
 * first idles the loopers and then reads the widget's current view. Each click takes the service
 * intent started by the button's PendingIntent from the shadow application and delivers it to the
 * same controller, so the one service instance under test handles it. setUp builds a fresh library
 * and widget shadow for every test, and tearDown releases them.
 */
package jp.co.cytenex.traxcore.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.player.PlaybackService;
import jp.co.cytenex.traxcore.player.PlayerTestLibrary;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widgets follow PlaybackService and their buttons drive it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerWidgetTest {

    private PlayerTestLibrary lib;
    private Application app;
    private ShadowAppWidgetManager widgets;
    /**
     * This stays null until a test starts the service, so tearDown must check it before destroying
     * the service.
     */
    private ServiceController<PlaybackService> controller;

    @Before
    public void setUp() {
        lib = new PlayerTestLibrary();
        app = lib.app();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @After
    public void tearDown() {
        // The service is destroyed first, while the library it was started on is still open.
        if (controller != null) {
            controller.destroy();
        }
        lib.close();
    }

    @Test
    public void widgetsShowTrackAndStateAndTheirButtonsDriveTheService() throws Exception {
        int full = widgets.createWidget(PlayerWidgetProviderFull.class, R.layout.player_widget_full);
        int tiny = widgets.createWidget(PlayerWidgetProviderTiny.class, R.layout.player_widget_tiny);
        // Before any playback, the full widget shows the no-track string.
        assertEquals(app.getString(R.string.player_widget_no_track), text(full, R.id.widget_title));

        Media one = lib.addTrack("One", "Alpha", 180000);
        lib.addTrack("Two", "Beta", 200000);
        // The play intent names track One, and waitForQueue below expects two entries, so add_all
        // is expected to queue both tracks.
        Intent play = new Intent(app, PlaybackService.class).setAction(PlaybackService.PLAY_ACTION)
                .setData(MediaStore.getItemContentUri(one.getId()))
                .putExtra("add_all", true).putExtra("type", MediaStore.ItemType.MUSIC.get());
        // Start id 1 goes to the first command; each click below delivers with start id 2.
        controller = Robolectric.buildService(PlaybackService.class, play).create().startCommand(0, 1);
        lib.waitForQueue(controller.get(), 2);

        assertEquals("One", text(full, R.id.widget_title));
        assertEquals("Alpha", text(full, R.id.widget_artist));
        assertEquals("One", text(tiny, R.id.widget_title));
        // While playing, the play/pause button shows the pause icon.
        assertEquals(R.drawable.player_widget_pause, imageRes(full, R.id.widget_play_pause));

        // Clicking on the tiny widget must also change the full one, because both follow the same
        // service.
        click(tiny, R.id.widget_play_pause);
        assertTrue(controller.get().isPaused());
        assertEquals(R.drawable.player_widget_play, imageRes(full, R.id.widget_play_pause));

        click(full, R.id.widget_next);
        assertEquals("Two", text(full, R.id.widget_title));

        click(full, R.id.widget_shuffle);
        assertEquals(R.drawable.player_widget_shuffle_on, imageRes(full, R.id.widget_shuffle));
        click(full, R.id.widget_repeat);
        // One click from the start state is only required to leave DONT_REPEAT; which repeat mode
        // follows is not checked.
        assertTrue(controller.get().getTrackList().getRepeat() != jp.co.cytenex.traxcore.player.TrackList.RepeatType.DONT_REPEAT);
    }

    private View view(int widgetId) {
        // Idling first applies any widget updates the service has posted, or the view would be
        // stale.
        lib.idle();
        return widgets.getViewFor(widgetId);
    }

    private String text(int widgetId, int id) {
        return ((TextView) view(widgetId).findViewById(id)).getText().toString();
    }

    private int imageRes(int widgetId, int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so it compares
        // directly with R.drawable ids.
        return shadowOf(((ImageView) view(widgetId).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The button's PendingIntent starts PlaybackService; the started intent is delivered to it. */
    private void click(int widgetId, int id) {
        view(widgetId).findViewById(id).performClick();
        // getNextStartedService takes the intent off the queue; null would mean the click started
        // no service.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(PlaybackService.class.getName(), started.getComponent().getClassName());
        // The intent goes to the existing service through its controller instead of starting a new
        // instance.
        controller.withIntent(started).startCommand(0, 2);
        lib.idle();
    }
}
