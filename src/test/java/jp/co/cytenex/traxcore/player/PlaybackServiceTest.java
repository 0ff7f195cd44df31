/*
 * Drives PlaybackService under Robolectric in two ways: through start intents (play, add, next,
 * pause, repeat, shuffle) and through local broadcasts (seeks, mute, volume, stop). Each test then
 * checks the queue, the current track, the play state and the broadcasts that PlayerTestLibrary
 * recorded. A test keeps one ServiceController, and start reuses it so that every intent reaches
 * the same service instance until tearDown destroys it. The service fills its queue off the main
 * thread, so queued polls the track count before idling the main looper. Track ends are simulated
 * by advancing the main looper's clock past the durations given to addTrack. Restarts are
 * simulated by destroying the controller and building a new service with a null intent.
 */
package jp.co.cytenex.traxcore.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    /**
     * Rebuilt in every setUp, so each test starts from a freshly granted device, an empty database
     * and an empty broadcast record.
     */
    private PlayerTestLibrary lib;
    private Media one;
    private Media two;
    /**
     * Null until the first start; restart tests destroy it and set it back to null so the next
     * start builds a new service.
     */
    private ServiceController<PlaybackService> controller;
    /**
     * Pre-incremented before each startCommand, so the commands get ids 1, 2, 3 and so on within a
     * test.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        lib = new PlayerTestLibrary();
        // These durations are registered with ShadowMediaPlayer; the end-of-track tests idle 1 ms
        // past them, 180001 ms for One and 200001 ms for Two.
        one = lib.addTrack("One", "Alpha", 180000);
        two = lib.addTrack("Two", "Beta", 200000);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        lib.close();
    }

    private PlaybackService start(Intent intent) {
        if (controller == null) {
            // The first intent goes to buildService, and create runs onCreate once; later calls
            // only swap the intent, so onCreate is not repeated.
            controller = Robolectric.buildService(PlaybackService.class, intent).create();
        } else {
            controller.withIntent(intent);
        }
        // Idling afterwards runs the handler work that the command posted, so callers see its
        // effects at once.
        controller.startCommand(0, ++startId);
        lib.idle();
        return controller.get();
    }

    private PlaybackService playAll(Media clicked) {
        // Waits for 2 tracks because setUp adds exactly two; with more tracks in the library,
        // callers that need them all use waitForQueue.
        return queued(2, lib.serviceIntent(PlaybackService.PLAY_ACTION, MediaStore.getItemContentUri(clicked.getId()))
                .putExtra("add_all", true).putExtra("type", MediaStore.ItemType.MUSIC.get()));
    }

    /** Starts the intent and waits until the service's worker has queued size tracks. */
    private PlaybackService queued(int size, Intent intent) {
        PlaybackService service = start(intent);
        // Up to 200 polls of 20 ms, about 4 s; the loop ends quietly, so a short queue surfaces as
        // a failing assertion in the caller.
        for (int i = 0; i < 200 && service.getTrackList().getTracks().size() < size; i++) {
            sleep();
        }
        // The extra sleep and idle after the count is reached let work posted after queuing, such
        // as starting playback, run before the caller asserts.
        sleep();
        lib.idle();
        return service;
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    private String current(PlaybackService service) {
        return service.getTrackList().getCurrentTrack().getTitle();
    }

    @Test
    public void startActionsDriveQueueTrackAndState() {
        PlaybackService service = playAll(one);
        assertEquals(2, service.getTrackList().getTracks().size());
        assertEquals("One", current(service));
        assertTrue(service.isPlaying());
        assertTrue(lib.actions.contains(PlaybackService.STATE_CHANGE_ACTION));

        // Cleared before each step, so the contains checks see only the broadcasts of that step.
        lib.actions.clear();
        start(lib.serviceIntent(PlaybackService.NEXT_ACTION, null));
        assertEquals("Two", current(service));
        assertTrue(service.isPlaying());
        assertTrue(lib.actions.contains(PlaybackService.NEXT_TRACK_START_ACTION));

        lib.actions.clear();
        start(lib.serviceIntent(PlaybackService.TOGGLEPAUSE_ACTION, null));
        assertTrue(service.isPaused());
        // The last broadcast must be the state change, not merely any of them.
        assertEquals(PlaybackService.STATE_CHANGE_ACTION, lib.actions.get(lib.actions.size() - 1));
        start(lib.serviceIntent(PlaybackService.TOGGLEPAUSE_ACTION, null));
        assertTrue(service.isPlaying());

        start(lib.serviceIntent(PlaybackService.PREVIOUS_ACTION, null));
        assertEquals("One", current(service));

        start(lib.serviceIntent(PlaybackService.REPEAT_ACTION, null));
        // One REPEAT press moves from the starting mode, DONT_REPEAT, to the mode after it.
        assertEquals(TrackList.RepeatType.DONT_REPEAT.next(), service.getTrackList().getRepeat());
        start(lib.serviceIntent(PlaybackService.SHUFFLE_ACTION, null).putExtra(PlaybackService.SHUFFLE_ACTION_ON, true));
        // The same true extra is sent twice; a toggle would end with shuffle off, so shuffle still
        // being on proves the extra sets it.
        start(lib.serviceIntent(PlaybackService.SHUFFLE_ACTION, null).putExtra(PlaybackService.SHUFFLE_ACTION_ON, true));
        assertTrue("a true extra forces shuffle on, it does not toggle", service.getTrackList().isShuffle());
        // Without the extra the action toggles, turning shuffle from on to off.
        start(lib.serviceIntent(PlaybackService.SHUFFLE_ACTION, null));
        assertFalse(service.getTrackList().isShuffle());
    }

    @Test
    public void playTrackListThenAddUris() throws Exception {
        Media three = lib.addTrack("Three", "Gamma", 150000);
        ArrayList<Track> tracks = new ArrayList<>();
        // The list holds only One and Two, loaded through MediaDao; Three is in the library but is
        // added later by URI.
        tracks.add(TrackFactory.getTrack(lib.app, MediaDao.load(lib.app, MediaStore.getItemContentUri(one.getId()))));
        tracks.add(TrackFactory.getTrack(lib.app, MediaDao.load(lib.app, MediaStore.getItemContentUri(two.getId()))));
        // The selected extra is a zero-based index: 1 picks the second entry of [One, Two], so Two
        // plays.
        PlaybackService service = queued(2, lib.serviceIntent(PlaybackService.PLAY_ACTION, null)
                .putParcelableArrayListExtra(PlaybackService.TRACK_LIST_EXTRA, tracks)
                .putExtra(PlaybackService.TRACK_LIST_SELECTED_TRACK_EXTRA, 1));
        assertEquals(2, service.getTrackList().getTracks().size());
        assertEquals("Two", current(service));
        assertTrue(service.isPlaying());

        // ADD_ACTION with a URI array appends to the queue, so the test waits for 3 tracks and
        // expects Three at index 2.
        queued(3, lib.serviceIntent(PlaybackService.ADD_ACTION, null)
                .putExtra(PlaybackService.URI_ARRAY_EXTRA, new Uri[] {MediaStore.getItemContentUri(three.getId())}));
        assertEquals(3, service.getTrackList().getTracks().size());
        assertEquals("Three", service.getTrackList().getTracks().get(2).getTitle());
        assertEquals("adding does not change the playing track", "Two", current(service));
    }

    @Test
    public void playingAllFromAnItemNoLongerInTheLibraryQueuesEachTrackOnce() {
        // The item URI uses an id one past Two's, taken as no longer in the library; add_all must
        // still queue the two music tracks, each once.
        PlaybackService service = queued(2, lib.serviceIntent(PlaybackService.PLAY_ACTION,
                MediaStore.getItemContentUri(two.getId() + 1))
                .putExtra("add_all", true).putExtra("type", MediaStore.ItemType.MUSIC.get()));
        assertEquals(2, service.getTrackList().getTracks().size());
        assertTrue(service.isPlaying());
    }

    @Test
    public void localCommandsSeekStopMuteAndVolume() {
        PlaybackService service = playAll(one);
        lib.localBroadcast(PlaybackService.ADVANCE_30S_ACTION);
        // Playback starts at 0, so one 30 s advance gives 30000.
        assertEquals(30000, service.getCurrentPlayerPosition());
        lib.localBroadcast(PlaybackService.REWIND_90S_ACTION);
        // 30000 - 90000 = -60000, which becomes 0.
        assertEquals("a seek before the start is clamped to 0", 0, service.getCurrentPlayerPosition());

        // The shadow reports the volume the service set on the player, so mute shows as a left
        // volume of 0.
        AndroidMediaPlayer player = (AndroidMediaPlayer) service.getMediaPlayer();
        lib.localBroadcast(PlaybackService.MUTE_ACTION);
        assertTrue(service.isMuteVolume());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        lib.localBroadcast(PlaybackService.MUTE_ACTION);
        assertFalse(service.isMuteVolume());

        AudioManager audio = lib.app.getSystemService(AudioManager.class);
        // The volume is set before the baseline is read, so the comparison measures only the
        // VOLUME_UP broadcast.
        service.setVolume(50);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        lib.localBroadcast(PlaybackService.VOLUME_UP_ACTION);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > before);

        lib.localBroadcast(PlaybackService.STOP_ACTION);
        assertFalse(service.isPlaying());
    }

    @Test
    public void lastTrackEndingRewindsAndReportsLastSong() {
        PlaybackService service = playAll(two);
        assertEquals("Two", current(service));
        lib.actions.clear();
        // 200001 ms is 1 ms past Two's 200000 ms duration, so the last track in the queue
        // completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200001));
        lib.idle();
        assertTrue(lib.actions.toString(), lib.actions.contains(PlaybackService.LAST_SONG_PLAYED_ACTION));
        // After the last song the list rewinds to its first track and playback stops.
        assertEquals("One", current(service));
        assertFalse(service.isPlaying());
    }

    @Test
    public void aTrackPlayedByFileUriEndsLikeAnyOther() {
        // A file URI instead of a content URI queues just that one track.
        PlaybackService service = queued(1, lib.serviceIntent(PlaybackService.PLAY_ACTION,
                Uri.fromFile(new File(one.getData()))));
        assertTrue(service.isPlaying());
        lib.actions.clear();
        // 180001 ms passes One's 180000 ms duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(180001));
        lib.idle();
        assertTrue(lib.actions.toString(), lib.actions.contains(PlaybackService.LAST_SONG_PLAYED_ACTION));
        assertFalse(service.isPlaying());
    }

    @Test
    public void unplayableFileReportsPlayFileError() throws Exception {
        // A duration of 0 skips the ShadowMediaPlayer media info in addTrack, so the player cannot
        // load this file.
        Media broken = lib.addTrack("Broken", "Delta", 0);
        playAll(broken);
        assertTrue(lib.actions.toString(), lib.actions.contains(PlaybackService.PLAY_FILE_ERROR_ACTION));
    }

    @Test
    public void queueAndPositionSurviveARestart() {
        PlaybackService service = playAll(one);
        start(lib.serviceIntent(PlaybackService.NEXT_ACTION, null));
        lib.localBroadcast(PlaybackService.ADVANCE_30S_ACTION);
        start(lib.serviceIntent(PlaybackService.TOGGLEPAUSE_ACTION, null));
        // Destroying the service makes it keep the queue, the current track and the paused
        // position for the next instance.
        controller.destroy();

        controller = null;
        // A null intent restarts the service with no command, so everything it shows comes from
        // what it stored.
        PlaybackService restarted = queued(2, null);
        assertEquals(2, restarted.getTrackList().getTracks().size());
        assertEquals("Two", current(restarted));
        // The stored position is the 30 s advance made on Two before the pause.
        assertEquals(30000, restarted.getStoredCurrentPlayerPosition());
    }

    @Test
    public void aQueuePlayingPastItsHundredthTrackKeepsItsOrderAcrossARestart() throws Exception {
        // 101 numbered tracks, plus Track 101 and setUp's One and Two, make the 104 tracks awaited
        // below.
        for (int i = 0; i < 101; i++) {
            lib.addTrack(String.format("Track %03d", i), "Alpha", 180000);
        }
        Media last = lib.addTrack("Track 101", "Alpha", 180000);
        PlaybackService service = playAll(last);
        // playAll waits for only 2 tracks, so this waits for the whole queue before the order is
        // recorded.
        lib.waitForQueue(service, 104);
        ArrayList<String> before = new ArrayList<>();
        for (Track track : service.getTrackList().getTracks()) {
            before.add(track.getTitle());
        }
        controller.destroy();

        controller = null;
        PlaybackService restarted = queued(104, null);
        ArrayList<String> after = new ArrayList<>();
        for (Track track : restarted.getTrackList().getTracks()) {
            after.add(track.getTitle());
        }
        // Same titles in the same order, before and after the restart.
        assertEquals(before, after);
    }
}
