package jp.co.cytenex.traxcore.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.player.PlaybackService;
import jp.co.cytenex.traxcore.player.PlayerTestLibrary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The now-playing screen shows PlaybackService's track and its controls drive it. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingActivityTest {

    private PlayerTestLibrary lib;
    private Application app;
    private ServiceController<PlaybackService> service;
    private ActivityController<NowPlayingActivity> screen;

    @Before
    public void setUp() throws Exception {
        lib = new PlayerTestLibrary();
        app = lib.app();
        Media one = lib.addTrack("One", "Alpha", 180000);
        lib.addTrack("Two", "Beta", 200000);
        Intent play = new Intent(app, PlaybackService.class).setAction(PlaybackService.PLAY_ACTION)
                .setData(MediaStore.getItemContentUri(one.getId()))
                .putExtra("add_all", true).putExtra("type", MediaStore.ItemType.MUSIC.get());
        service = Robolectric.buildService(PlaybackService.class, play).create().startCommand(0, 1);
        lib.waitForQueue(service.get(), 2);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                service.get().onBind(play));
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        service.destroy();
        lib.close();
    }

    @Test
    public void showsTrackAndControlsDriveTheService() {
        screen = Robolectric.buildActivity(NowPlayingActivity.class).setup();
        lib.idle();
        NowPlayingActivity activity = screen.get();
        assertEquals("One", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("Alpha", ((TextView) activity.findViewById(R.id.artist)).getText().toString());

        activity.findViewById(R.id.pause).performClick();
        lib.idle();
        assertTrue(service.get().isPaused());
        activity.findViewById(R.id.next).performClick();
        lib.idle();
        assertEquals("Two", ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }
}
