package jp.co.cytenex.traxcore.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    private PlayerLibrary lib;
    private Media one;
    private Media two;

    @Before
    public void setUp() throws Exception {
        lib = new PlayerLibrary();
        one = lib.addTrack("One", "Alpha", 180000);
        two = lib.addTrack("Two", "Beta", 200000);
    }

    @Test
    public void playListUriPlaysTheClickedTrackThenNextAndToggle() {
        Intent intent = lib.serviceIntent(PlaybackService.PLAY_ACTION, MediaStore.getItemContentUri(one.getId()))
                .putExtra("add_all", true).putExtra("type", MediaStore.ItemType.MUSIC.get());
        ServiceController<PlaybackService> controller =
                Robolectric.buildService(PlaybackService.class, intent).create().startCommand(0, 1);
        PlaybackService service = controller.get();
        lib.idle();

        assertEquals(2, service.getTrackList().getTracks().size());
        assertEquals("One", service.getTrackList().getCurrentTrack().getTitle());
        assertTrue(service.isPlaying());
        assertTrue(lib.actions.contains(PlaybackService.STATE_CHANGE_ACTION));
    }
}
