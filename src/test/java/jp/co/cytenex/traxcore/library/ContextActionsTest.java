/*
 * Drives the library screens through LibraryFixture and checks what each contextual action bar
 * action does to files, provider rows, started services and started activities. Each test starts
 * from two synced tracks, Alpha by Ann and Beta by Bob, made in fill. A test opens a list, picks
 * rows with PlaylistsTest.select, taps an action with PlaylistsTest.action and answers any dialog.
 * It then calls settle before reading results, because the work finishes on later main-looper
 * turns. Row positions are adapter positions, so the shuffle row and any section headers count.
 */
package jp.co.cytenex.traxcore.library;

import static jp.co.cytenex.traxcore.library.LibraryFixture.rows;
import static jp.co.cytenex.traxcore.library.LibraryFixture.settle;
import static jp.co.cytenex.traxcore.library.PlaylistsTest.action;
import static jp.co.cytenex.traxcore.library.PlaylistsTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.valrovex.musicplayer.TangoLibraryActivity;

import java.io.File;
import java.util.List;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.dao.PlaylistDao;
import jp.co.cytenex.traxcore.db.dao.PlaylistItemsDao;
import jp.co.cytenex.traxcore.db.domain.Playlist;
import jp.co.cytenex.traxcore.db.store.ArtistsStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.db.store.PlaylistsStore;
import jp.co.cytenex.traxcore.player.PlaybackService;
import jp.co.cytenex.traxcore.ui.phone.NowPlayingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Actions of the contextual action bar on the library lists. */
@RunWith(RobolectricTestRunner.class)
public class ContextActionsTest {

    /**
     * Rebuilt in fill before each test, so no test sees another test's tracks or playlists.
     */
    private LibraryFixture lib;
    /**
     * App media ids returned by addTrack; the playlist-based tests load the tracks with them.
     */
    private long alpha;
    private long beta;

    @Before
    public void fill() throws Exception {
        lib = new LibraryFixture();
        alpha = lib.addTrack("Alpha", "Ann", "First", null, null, 1);
        beta = lib.addTrack("Beta", "Bob", "Second", null, null, 2);
    }

    /**
     * Music tracks list: the app's MediaStore URI plus the MUSIC type extra. The rows after
     * deletion show that position 2 is Alpha and position 4 is Beta, after the shuffle row and the
     * A and B headers.
     */
    private TangoLibraryActivity tracks() {
        return lib.open(new Intent().setData(MediaStore.CONTENT_URI).putExtra("type", MediaStore.ItemType.MUSIC.get())).get();
    }

    @Test
    public void deleteAsksThenTheFileAndRowGo() {
        TangoLibraryActivity act = tracks();
        // The path addTrack wrote for Alpha, which must no longer exist once the delete is
        // confirmed.
        File alpha = new File(Environment.getExternalStorageDirectory(), "Music/Alpha.mp3");
        // Row 2 is Alpha.
        select(act, 2);
        action(act, R.id.delete_item);
        // The delete action only asks first; the positive button of the latest alert is what
        // removes the file and the row.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion completes on later looper turns, so the list is read only after settling.
        settle();
        // Alpha's row and its A header both leave, so only the shuffle row, the B header and Beta
        // remain.
        assertEquals(List.of("Shuffle all", "B", "Beta/Bob/1:00"), rows(act));
        assertFalse(alpha.exists());
    }

    @Test
    public void playNowFromTheArtistsListQueuesTheArtist() {
        TangoLibraryActivity act = lib.open(new Intent().setData(ArtistsStore.CONTENT_URI)
                .putExtra("type", MediaStore.ItemType.MUSIC.get())).get();
        select(act, 1);
        action(act, R.id.play_now);
        // Play now does not play inside the activity: it starts PlaybackService with a play
        // intent, taken here from the shadow application's queue of started services.
        Intent play = shadowOf(lib.app).getNextStartedService();
        assertEquals("jp.co.cytenex.traxcore.player.PlaybackService.PLAY_ACTION", play.getAction());
        // One URI for the chosen artist, a child of the artists content URI, rather than one URI
        // per track.
        android.os.Parcelable[] uris = play.getParcelableArrayExtra("uri_array_extra");
        assertEquals(1, uris.length);
        assertTrue(uris[0].toString().startsWith(ArtistsStore.CONTENT_URI.toString() + "/"));
    }

    @Test
    public void setAsRingtoneAfterTheDialog() {
        TangoLibraryActivity act = tracks();
        // Row 4 is Beta.
        select(act, 4);
        action(act, R.id.set_as);
        // Set as opens a dialog; its positive button confirms the ringtone choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Beta is the second file put into MediaStore: its MediaStore row becomes the ringtone
        assertTrue(android.media.RingtoneManager.getActualDefaultRingtoneUri(act,
                android.media.RingtoneManager.TYPE_RINGTONE).toString().endsWith("/audio/media/2"));
    }

    @Test
    public void propertiesOfAPlaylistTrackAreEditedIntoTheLibrary() {
        // A playlist holding only Alpha is built straight through the DAOs, so the properties
        // dialog is reached from a playlist item rather than from the tracks list.
        Playlist mix = new Playlist();
        mix.setTitle("Mix");
        PlaylistDao.insert(lib.app, mix, true);
        PlaylistItemsDao.insert(lib.app, mix, MediaDao.load(lib.app, alpha));
        // Playlist items screen: row 0 is the shuffle row and row 1 is Alpha.
        TangoLibraryActivity act = lib.open(new Intent().setData(PlaylistsStore.Items.getContentUri(mix.getId()))).get();
        select(act, 1);
        action(act, R.id.properties);
        // The properties dialog is the AlertDialog of the DialogFragment tagged media_properties,
        // which holds the edit fields.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) act.getSupportFragmentManager()
                .findFragmentByTag("media_properties")).getDialog();
        // The fields start out with the track's current values.
        assertEquals("Alpha", ((EditText) dialog.findViewById(R.id.title)).getText().toString());
        ((EditText) dialog.findViewById(R.id.title)).setText("Omega");
        ((EditText) dialog.findViewById(R.id.artists)).setText("Zed");
        ((EditText) dialog.findViewById(R.id.album)).setText("Third");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Reads the app's own media row by Alpha's id: the edits must reach the library row, not
        // only the playlist entry.
        try (Cursor c = act.getContentResolver().query(MediaStore.getItemContentUri(alpha),
                new String[] {"title", "artists", "album"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(List.of("Omega", "Zed", "Third"), List.of(c.getString(0), c.getString(1), c.getString(2)));
        }
    }

    @Test
    public void changingTheTypeOfTwoTracksKeepsEachTracksArtist() {
        // Both tracks go into one playlist, so rows 1 and 2 of its items list can be selected
        // together.
        Playlist mix = new Playlist();
        mix.setTitle("Mix");
        PlaylistDao.insert(lib.app, mix, true);
        PlaylistItemsDao.insert(lib.app, mix, MediaDao.load(lib.app, alpha));
        PlaylistItemsDao.insert(lib.app, mix, MediaDao.load(lib.app, beta));
        TangoLibraryActivity act = lib.open(new Intent().setData(PlaylistsStore.Items.getContentUri(mix.getId()))).get();
        select(act, 1, 2);
        action(act, R.id.properties);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) act.getSupportFragmentManager()
                .findFragmentByTag("media_properties")).getDialog();
        // The type checkbox is ticked before a spinner entry is chosen; settle then runs the
        // dialog's pending work before saving.
        dialog.findViewById(R.id.check_box_type).performClick();
        ((android.widget.Spinner) dialog.findViewById(R.id.type_spinner)).setSelection(1); // Podcast, after Music
        settle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        List<String> rows = new java.util.ArrayList<>();
        // Every library row, sorted by title and flattened to title/artists/type, so the expected
        // list has a fixed order.
        try (Cursor c = act.getContentResolver().query(MediaStore.CONTENT_URI,
                new String[] {"title", "artists", "type"}, null, null, "title")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "/" + c.getString(1) + "/" + c.getInt(2));
            }
        }
        // Both rows now carry the podcast type while Alpha keeps Ann and Beta keeps Bob, so the
        // shared edit touched only the ticked field.
        int podcast = MediaStore.ItemType.PODCAST.get();
        assertEquals(List.of("Alpha/Ann/" + podcast, "Beta/Bob/" + podcast), rows);
    }

    @Test
    public void shareFromNowPlayingSendsTheTrackToLine() {
        // LINE is installed; the artist played from the list is what now playing shares
        android.content.ComponentName line = new android.content.ComponentName("jp.naver.line.android", "jp.naver.line.android.Main");
        // Registers the messaging package's main activity with a launcher filter, so the package
        // manager reports it as installed.
        shadowOf(lib.app.getPackageManager()).addActivityIfNotPresent(line);
        android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(lib.app.getPackageManager()).addIntentFilterForActivity(line, launcher);
        // Gives the shadow media player a 60000 ms entry for Alpha's file so that the player can
        // load that data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(Environment.getExternalStorageDirectory(),
                "Music/Alpha.mp3").getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A real PlaybackService is created, and its binder is handed to the shadow application,
        // so bindService to that component connects to this instance.
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class).create();
        shadowOf(lib.app).setComponentNameAndServiceForBindService(new android.content.ComponentName(lib.app, PlaybackService.class),
                service.get().onBind(new Intent(lib.app, PlaybackService.class)));
        TangoLibraryActivity act = lib.open(new Intent().setData(ArtistsStore.CONTENT_URI)
                .putExtra("type", MediaStore.ItemType.MUSIC.get())).get();
        select(act, 1);
        action(act, R.id.play_now);
        // The recorded play intent is delivered by hand, because the shadow only records started
        // services and does not run them.
        service.withIntent(shadowOf(lib.app).getNextStartedService()).startCommand(0, 1);
        // Loading the track finishes off the main thread, so settle runs up to 100 times, about
        // one second each, until the track list has a current track.
        for (int i = 0; i < 100 && service.get().getTrackList().getCurrentTrack() == null; i++) {
            settle();
        }
        // Now playing is opened only after playback has a current track, which is the track it
        // shares.
        ActivityController<NowPlayingActivity> nowPlaying = Robolectric.buildActivity(NowPlayingActivity.class).setup();
        NowPlayingActivity np = nowPlaying.get();
        settle();
        // The share button opens the add_share_song dialog; its share_song entry then opens a
        // second dialog holding the tvLine target.
        np.findViewById(R.id.bt_share).performClick();
        settle();
        ((DialogFragment) np.getSupportFragmentManager().findFragmentByTag("add_share_song")).getDialog()
                .findViewById(R.id.share_song).performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvLine).performClick();
        // The share is an ACTION_SEND aimed at the messaging package, and its text contains the
        // playing track's artist/title.
        Intent send = shadowOf(np).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("jp.naver.line.android", send.getComponent().getPackageName());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Ann/Alpha"));

        // the dialog rebuilt with the screen (e.g. on rotation) still shares the track
        np.findViewById(R.id.bt_share).performClick();
        settle();
        // Recreates the activity while the share dialog fragment is open, so the restored dialog
        // must still reach the track.
        np = nowPlaying.recreate().get();
        settle();
        ((DialogFragment) np.getSupportFragmentManager().findFragmentByTag("add_share_song")).getDialog()
                .findViewById(R.id.share_song).performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvLine).performClick();
        assertTrue(shadowOf(np).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Ann/Alpha"));
        // Destroys the service instance built for this test.
        service.destroy();
    }
}
