/*
 * Browses each library list on a three-track library: tracks, albums, artists, composers, genres,
 * ringtones, podcasts, audiobooks and videos. It checks the rendered rows, which fragment or new
 * screen a tap opens, and the play intent that a track tap sends. rows, tap and top come from
 * LibraryFixture. The last test turns artist mode on in the settings screen and off again with the
 * action bar's switch button.
 */
package jp.co.cytenex.traxcore.library;

import static jp.co.cytenex.traxcore.library.LibraryFixture.rows;
import static jp.co.cytenex.traxcore.library.LibraryFixture.settle;
import static jp.co.cytenex.traxcore.library.LibraryFixture.tap;
import static jp.co.cytenex.traxcore.library.LibraryFixture.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;

import androidx.preference.PreferenceFragmentCompat;

import com.valrovex.musicplayer.settings.TangoSettingsActivity;

import com.valrovex.musicplayer.TangoLibraryActivity;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.store.AlbumsStore;
import jp.co.cytenex.traxcore.db.store.ArtistsStore;
import jp.co.cytenex.traxcore.db.store.ComposersStore;
import jp.co.cytenex.traxcore.db.store.GenresStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

/** Each library list and its drill-downs, on a library synced from MediaStore, and the artist mode. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    private LibraryFixture lib;

    @Before
    public void fill() throws Exception {
        lib = new LibraryFixture();
        // Ann has two Rock tracks on First with composer Carl, and Bob has one Jazz track on
        // Second with no composer; the counts below rely on this.
        lib.addTrack("Alpha", "Ann", "First", "Carl", "Rock", 1);
        lib.addTrack("Beta", "Ann", "First", "Carl", "Rock", 2);
        lib.addTrack("Gamma", "Bob", "Second", null, "Jazz", 1);
    }

    private TangoLibraryActivity open(Uri uri, MediaStore.ItemType type) {
        Intent intent = new Intent().setData(uri);
        // A null type leaves the extra out, as the artist, composer and genre lists are opened.
        if (type != null) {
            intent.putExtra("type", type.get());
        }
        return lib.open(intent).get();
    }

    private Intent nextPlay() {
        // The next started service must be the playback play action; with none queued, getAction
        // fails on null.
        Intent play = shadowOf(lib.app).getNextStartedService();
        assertEquals("jp.co.cytenex.traxcore.player.PlaybackService.PLAY_ACTION", play.getAction());
        return play;
    }

    @Test
    public void tracksShowLabelsAndATapOrTheShuffleRowPlays() {
        TangoLibraryActivity act = open(MediaStore.CONTENT_URI, MediaStore.ItemType.MUSIC);
        // Row 0 is the shuffle header, then a letter label before each title; each row reads
        // title/artist/duration.
        assertEquals(List.of("Shuffle all", "A", "Alpha/Ann/1:00", "B", "Beta/Ann/1:00", "G", "Gamma/Bob/1:00"),
                rows(act));

        // Row 4 is Beta, the second track, so the play URI ends in media id 2 and add_all asks for
        // the whole list.
        tap(act, 4);
        Intent play = nextPlay();
        assertTrue(play.getData().toString().endsWith("/audio/media/2"));
        assertTrue(play.getBooleanExtra("add_all", false));

        // The shuffle control sits in the header at adapter position 0, so the header view is
        // built directly in order to click it.
        View header = top(act).getListView().getAdapter().getView(0, null, top(act).getListView());
        header.findViewById(R.id.shuffle_control).performClick();
        settle();
        // Shuffle may start any of the three tracks, ids 1 to 3.
        assertTrue(nextPlay().getData().toString().matches(".*/audio/media/[123]"));
    }

    @Test
    public void kanaTitlesGetTheirKanaRowLabelAndTitlesWithoutAReadingNone() throws Exception {
        lib.addTrack("さくら", "Ann", "First", "Carl", "Rock", 3);
        // The half-width title is shown in full-width katakana and filed under か.
        lib.addTrack("ｶﾒﾗ", "Ann", "First", "Carl", "Rock", 4);
        lib.addTrack("漢字", "Ann", "First", "Carl", "Rock", 5);
        TangoLibraryActivity act = open(MediaStore.CONTENT_URI, MediaStore.ItemType.MUSIC);
        // Kana rows come before Latin ones, and the kanji title without a reading gets no label
        // and comes last.
        assertEquals(List.of("Shuffle all", "か", "カメラ/Ann/1:00", "さ", "さくら/Ann/1:00", "A", "Alpha/Ann/1:00",
                "B", "Beta/Ann/1:00", "G", "Gamma/Bob/1:00", "漢字/Ann/1:00"), rows(act));
    }

    @Test
    public void albumsOpenTheirTracksAndArtistsTheirTracks() {
        TangoLibraryActivity act = open(AlbumsStore.CONTENT_URI, MediaStore.ItemType.MUSIC);
        assertEquals(List.of("F", "First/Ann/2 tracks in total", "S", "Second/Bob/1 track in total"), rows(act));
        // Row 1 is the First album; its track list numbers the tracks by track number.
        tap(act, 1);
        assertEquals(AlbumMediaFragment.class, top(act).getClass());
        assertTrue(String.join("|", rows(act)), String.join("|", rows(act)).endsWith("1. Alpha/1:00|2. Beta/1:00"));
        tap(act, 2);
        // Tapping Beta in the album list plays it through the album's media URI, media id 2.
        assertTrue(nextPlay().getData().toString().endsWith("/albums/1/media/2"));

        act = open(ArtistsStore.CONTENT_URI, null);
        assertEquals(List.of("A", "Ann/2 tracks", "B", "Bob/1 track"), rows(act));
        // Row 3 is Bob, whose list holds only Gamma.
        tap(act, 3);
        assertEquals(ArtistMediaFragment.class, top(act).getClass());
        assertEquals(List.of("G", "Gamma/Bob/1:00"), rows(act));
    }

    @Test
    public void composersAndGenresDrillDownThroughNewScreens() {
        TangoLibraryActivity act = open(ComposersStore.CONTENT_URI, null);
        assertEquals(List.of("Carl/1 album, 2 tracks"), rows(act));
        // Composer and genre taps start a new activity instead of swapping the fragment, so the
        // next started intent is opened as a new screen.
        tap(act, 0);
        Intent next = shadowOf(act).getNextStartedActivity();
        act = lib.open(next).get();
        assertEquals(ComposerAlbumsFragment.class, top(act).getClass());
        // The first row is the header carrying the Albums, Tracks and Shuffle all controls.
        assertEquals(List.of("Albums/Tracks/Shuffle all", "F", "First/Ann/2 tracks in total"), rows(act));

        act = open(GenresStore.CONTENT_URI, null);
        assertEquals(List.of("Jazz/1 album, 1 track", "Rock/1 album, 2 tracks"), rows(act));
        // Genres sort Jazz first, so row 1 is Rock.
        tap(act, 1);
        act = lib.open(shadowOf(act).getNextStartedActivity()).get();
        assertEquals(GenreArtistsFragment.class, top(act).getClass());
        assertEquals(List.of("Artists/Albums/Tracks/Shuffle all", "Ann"), rows(act));
        // Tapping Ann inside the genre opens her albums in Rock.
        tap(act, 1);
        assertEquals(GenreArtistAlbumsFragment.class, top(act).getClass());
        assertEquals("First/Ann/2 tracks in total", rows(act).get(1));
    }

    @Test
    public void ringtonesPodcastsAudiobooksAndVideosListTheirOwnKind() throws Exception {
        lib.addTrack("Bell", "Ann", "Ringtones", null, null, 1);
        ContentValues pod = new ContentValues();
        pod.put("is_music", 0);
        pod.put("is_podcast", 1);
        // The extra values mark this track as a podcast and not music.
        lib.addTrack("Episode", "Host", "Show", null, null, 1, pod);
        lib.addTrack("Chapter", "Reader", "Novel", null, "Audiobook", 1);
        lib.addVideo("Clip");

        // chaku_song on a tracks intent opens the ringtone list, which shows only Bell.
        TangoLibraryActivity act = lib.open(new Intent().setData(MediaStore.CONTENT_URI)
                .putExtra("type", MediaStore.ItemType.MUSIC.get()).putExtra("chaku_song", true)).get();
        assertEquals(MediaChakuFragment.class, top(act).getClass());
        assertEquals(List.of("Shuffle all", "B", "Bell/Ann/1:00"), rows(act));

        act = open(AlbumsStore.CONTENT_URI, MediaStore.ItemType.PODCAST);
        assertEquals(List.of("S", "Show/Host/1 track in total"), rows(act));
        tap(act, 1);
        assertEquals(PodcastMediaFragment.class, top(act).getClass());
        tap(act, 1);
        // A podcast tap sends the podcast item type in the play intent.
        assertEquals(MediaStore.ItemType.PODCAST.get(), nextPlay().getIntExtra("type", -1));

        act = open(AlbumsStore.CONTENT_URI, MediaStore.ItemType.AUDIOBOOK);
        assertEquals(List.of("N", "Novel/Reader/1 track in total"), rows(act));

        act = open(MediaStore.CONTENT_URI, MediaStore.ItemType.VIDEO);
        // A video row shows video/mp4 where a track row shows the artist.
        assertEquals(List.of("Clip/video/mp4/1:30"), rows(act));
    }

    @Test
    public void anEmptyListShowsNoRows() {
        // The fixture has no podcasts, so the list has no rows and its empty view is visible.
        TangoLibraryActivity act = open(AlbumsStore.CONTENT_URI, MediaStore.ItemType.PODCAST);
        assertEquals(List.of(), rows(act));
        assertEquals(View.VISIBLE, top(act).getListView().getEmptyView().getVisibility());
    }

    @Test
    public void artistModeFromSettingsOrTheActionBarSwitchPicksWhatTheArtistListCounts() {
        ActivityController<TangoLibraryActivity> c = lib.open(new Intent().setData(ArtistsStore.CONTENT_URI));
        TangoLibraryActivity act = c.get();
        assertEquals(List.of("A", "Ann/2 tracks", "B", "Bob/1 track"), rows(act));
        // Counting tracks per artist goes with the switch_off icon.
        assertEquals(R.drawable.switch_off, switchIcon(act));

        // The library is paused and stopped while settings are open, then restarted afterwards.
        c.pause().stop();
        TangoSettingsActivity settings = Robolectric.buildActivity(TangoSettingsActivity.class).setup().get();
        // Opens the artist sub-screen, then toggles artist_setting on it.
        settingsScreen(settings).findPreference("settings_artist").performClick();
        settle();
        settingsScreen(settings).findPreference("artist_setting").performClick();
        c.restart().start().resume();
        settle();
        // Album-artist mode counts albums instead of tracks.
        assertEquals("album artists only", List.of("A", "Ann/1 album", "B", "Bob/1 album"), rows(act));
        assertEquals(R.drawable.switch_on, switchIcon(act));

        // The action bar switch turns the mode back off.
        switchButton(act).performClick();
        settle();
        assertEquals(List.of("A", "Ann/2 tracks", "B", "Bob/1 track"), rows(act));
        assertEquals(R.drawable.switch_off, switchIcon(act));
    }

    private static PreferenceFragmentCompat settingsScreen(TangoSettingsActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(com.valrovex.musicplayer.R.id.settings_container);
    }

    /** The action bar's artist switch button (ActionBarHelperBase describes each button by its item's id name). */
    private static ImageButton switchButton(TangoLibraryActivity act) {
        ArrayList<View> found = new ArrayList<>();
        // Finds views whose content description contains switch_artist and keeps only exact
        // matches; the first one is returned, and an empty result fails on the index.
        act.getWindow().getDecorView().findViewsWithText(found, "switch_artist",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.removeIf(v -> !"switch_artist".contentEquals(v.getContentDescription()));
        return (ImageButton) found.get(0);
    }

    private static int switchIcon(TangoLibraryActivity act) {
        // Returns the resource id that the button's current drawable was created from.
        return shadowOf(switchButton(act).getDrawable()).getCreatedFromResId();
    }
}
