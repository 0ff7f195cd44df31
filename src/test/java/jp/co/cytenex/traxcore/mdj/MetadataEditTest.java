/*
 * Exercises MetadataEditActivity from start to finish on real files. Each test writes MP3 or m4a
 * files to the external Music directory, inserts them into the platform MediaStore and lets the
 * app's sync import them. It then opens the edit screen with a track or album URI, the way the
 * library screens do. After a save it checks the library rows through the DAOs, how albums are
 * split or merged, and the tags read back from the files with mp3agic and mp4parser. Loading and
 * saving are asynchronous, so each wait goes through waitFor. setUp must run first so that the
 * screen can bind the player and the directory exists.
 */
package jp.co.cytenex.traxcore.mdj;

import static jp.co.cytenex.metadata.TraxMetaDataEditorTest.writeM4a;
import static jp.co.cytenex.metadata.TraxMetaDataEditorTest.writeMp3;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MetaBox;
import com.coremedia.iso.boxes.UnknownBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.coremedia.iso.boxes.apple.AbstractAppleMetaDataBox;
import com.coremedia.iso.boxes.apple.AppleAlbumBox;
import com.coremedia.iso.boxes.apple.AppleItemListBox;
import com.coremedia.iso.boxes.apple.AppleSortAlbumBox;
import com.coremedia.iso.boxes.apple.AppleTrackNumberBox;
import com.coremedia.iso.boxes.apple.AppleTrackTitleBox;
import com.googlecode.mp4parser.util.Path;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.dao.AlbumArtistDao;
import jp.co.cytenex.traxcore.db.dao.AlbumDao;
import jp.co.cytenex.traxcore.db.dao.MediaArtistsDao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.AlbumsStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.player.PlaybackService;
import jp.co.cytenex.traxcore.sync.ms.MediaStoreSyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import jp.co.cytenex.traxcore.sync.SyncTestSupport;

/** The edit screen as the library screens start it, on MP3 and m4a files in the library. */
@RunWith(RobolectricTestRunner.class)
public class MetadataEditTest {

    /**
     * Robolectric's application, shared by the inserts, the sync, the DAO reads and the intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every test file is written here, so the sync sees paths under external storage.
     */
    private File dir;

    @Before
    public void setUp() {
        SyncTestSupport.grantedDevice(app);
        // the edit screen binds the player, as on a device where it runs
        PlaybackService player = Robolectric.buildService(PlaybackService.class).create().get();
        // With the service's binder registered, any bindService call from the edit screen to
        // PlaybackService connects to this created instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                player.onBind(new Intent(app, PlaybackService.class)));
        dir = new File(Environment.getExternalStorageDirectory(), "Music");
        // Created before any test writes into it; mkdirs just returns false if the directory
        // already exists.
        dir.mkdirs();
    }

    /** The file goes into MediaStore and the app's sync takes it into the library. */
    private Media add(File file, String title, String artist, String album, int track) {
        // The columns mirror a platform audio row, so the sync reads the same title, artist, album
        // and track the test passes in.
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("title", title);
        values.put("artist", artist);
        values.put("album", album);
        values.put("track", track);
        // Duration is in milliseconds, and is_music 1 marks the row as music.
        values.put("duration", 60000);
        values.put("is_music", 1);
        app.getContentResolver().insert(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Syncs only this path and returns the library's Media for it, whose ids the tests then
        // use.
        return MediaStoreSyncService.syncAudio(app, file.getPath());
    }

    private MetadataEditActivity open(Intent intent) {
        // setup runs create, start and resume, so the screen begins loading as soon as this
        // returns.
        return Robolectric.buildActivity(MetadataEditActivity.class, intent).setup().get();
    }

    /** As LibraryViewFragment's "edit track" item starts it. */
    private MetadataEditActivity editTrack(Media media) {
        // The data is the item URI from the app's own MediaStore, not the platform's.
        MetadataEditActivity act = open(new Intent(app, MetadataEditActivity.class).setData(MediaStore.getItemContentUri(media.getId())));
        // The form is filled only when the asynchronous load ends; seeing the track's title there
        // means editing can begin.
        waitFor(() -> text(act, R.id.title).equals(media.getTitle()));
        return act;
    }

    @Test
    public void trackEditMovesTheTrackToANewAlbumAndWritesTheTags() throws Exception {
        // Two tracks share Old Album, and only the first one is edited.
        File one = writeMp3(new File(dir, "one.mp3"), "One", 5);
        Media m1 = add(one, "One", "Old Artist", "Old Album", 1);
        Media m2 = add(writeMp3(new File(dir, "two.mp3"), "Two", 5), "Two", "Old Artist", "Old Album", 2);
        MetadataEditActivity act = editTrack(m1);
        set(act, R.id.title, "Uno");
        set(act, R.id.track_artist, "New Artist");
        set(act, R.id.album, "New Album");
        set(act, R.id.album_artist, "New Band");
        set(act, R.id.track_number, "7");
        set(act, R.id.disc_number, "2");
        // The screen finishes only after a successful save, so waiting for isFinishing waits for
        // the save.
        act.findViewById(R.id.metadata_edit_save).performClick();
        waitFor(act::isFinishing);

        Media edited = MediaDao.load(app, m1.getId());
        assertEquals("Uno", edited.getTitle());
        // Disc and track are stored together in one number: disc 2 and track 7 give 2 × 1000 + 7 =
        // 2007.
        assertEquals(2007, (int) edited.getTrack());
        assertEquals("New Artist", MediaArtistsDao.load(app, edited).get(0).getArtist());
        Album album = AlbumDao.load(app, edited.getAlbumId());
        assertEquals("New Album", album.getAlbum());
        assertEquals("New Band", AlbumArtistDao.load(app, album).get(0).getArtist());
        // the album had two tracks: the other one stays behind on it
        Media other = MediaDao.load(app, m2.getId());
        // The edited track gets its own new album row; the shared row is not renamed.
        assertNotEquals(edited.getAlbumId(), other.getAlbumId());
        assertEquals("Old Album", AlbumDao.load(app, other.getAlbumId()).getAlbum());

        ID3v2 tag = new Mp3File(one).getId3v2Tag();
        assertEquals("Uno", tag.getTitle());
        assertEquals("New Artist", tag.getArtist());
        assertEquals("New Album", tag.getAlbum());
        assertEquals("New Band", tag.getAlbumArtist());
        // In the file, track and disc remain separate ID3 fields, "7" and "2".
        assertEquals("7", tag.getTrack());
        assertEquals("2", tag.getPartOfSet());
    }

    @Test
    public void aSingleTrackAlbumRenamedToAnExistingAlbumIsMergedIntoIt() throws Exception {
        // solo is the only track of Single; kept sits on Shared, by the same artist.
        Media solo = add(writeMp3(new File(dir, "solo.mp3"), "Solo", 3), "Solo", "Band", "Single", 1);
        Media kept = add(writeMp3(new File(dir, "kept.mp3"), "Kept", 3), "Kept", "Band", "Shared", 1);
        // Read before the edit, so the test can check afterwards that this album row is gone.
        long singleId = solo.getAlbumId();
        MetadataEditActivity act = editTrack(solo);
        set(act, R.id.album, "Shared");
        act.findViewById(R.id.metadata_edit_save).performClick();
        waitFor(act::isFinishing);

        // Renaming solo's album to Shared moves it onto kept's existing album, and the emptied
        // Single row is deleted.
        assertEquals(kept.getAlbumId(), MediaDao.load(app, solo.getId()).getAlbumId());
        assertNull(AlbumDao.load(app, singleId));
    }

    @Test
    public void anAlbumOnlyTrackEditWritesTheNewAlbumIntoTheFile() throws Exception {
        File file = writeMp3(new File(dir, "song.mp3"), "Song", 5);
        Media media = add(file, "Song", "Artist", "Old Album", 1);
        MetadataEditActivity act = editTrack(media);
        set(act, R.id.album, "New Album");
        act.findViewById(R.id.metadata_edit_save).performClick();
        waitFor(act::isFinishing);

        assertEquals("New Album", AlbumDao.load(app, MediaDao.load(app, media.getId()).getAlbumId()).getAlbum());
        // Only the album field changed, yet the new name must reach both the library and the
        // file's ID3 album tag.
        assertEquals("New Album", new Mp3File(file).getId3v2Tag().getAlbum());
    }

    @Test
    public void emptyTitleNonNumberAndTooLargeTrackNumbersAreRefused() throws Exception {
        File file = writeMp3(new File(dir, "song.mp3"), "Song", 5);
        MetadataEditActivity act = editTrack(add(file, "Song", "Artist", "Album", 1));
        // Each case is a title, a track-number text and the name of the expected toast string: an
        // empty title and "x7" are invalid content, while "150" is a number that is too large.
        String[][] cases = {{"", "3", "metadata_edit_invalid_content"}, {"Song", "x7", "metadata_edit_invalid_content"},
                {"Song", "150", "metadata_edit_invalid_track_no"}};
        for (String[] c : cases) {
            set(act, R.id.title, c[0]);
            set(act, R.id.track_number, c[1]);
            act.findViewById(R.id.metadata_edit_save).performClick();
            // One idle is enough for the refusal toast to be posted before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Turns the resource name into its id, so the toast can be compared with the localized
            // string.
            int message = act.getResources().getIdentifier(c[2], "string", act.getPackageName());
            assertEquals(act.getString(message), ShadowToast.getTextOfLatestToast());
            // A refused save leaves the screen open, so the next case edits the same form.
            assertFalse(act.isFinishing());
        }
        // After three refused saves the file still carries its original title.
        assertEquals("Song", new Mp3File(file).getId3v2Tag().getTitle());
    }

    @Test
    public void albumEditChangesEveryTrackAndItsFile() throws Exception {
        // An MP3 and an m4a on one album, so both tag writers are exercised by a single album
        // edit.
        File mp3 = writeMp3(new File(dir, "a.mp3"), "A", 5);
        File m4a = writeM4a(new File(dir, "b.m4a"));
        Media a = add(mp3, "A", "Old Band", "Old Album", 1);
        Media b = add(m4a, "B", "Old Band", "Old Album", 2);
        // Both tracks must share one album for an album edit to reach them.
        assertEquals(a.getAlbumId(), b.getAlbumId());
        // as AlbumsFragment's "edit album" item starts it
        MetadataEditActivity act = open(new Intent(app, MetadataEditActivity.class)
                .setData(AlbumsStore.getItemContentUri(a.getAlbumId())));
        // In album mode the title field holds the album's name.
        waitFor(() -> text(act, R.id.title).equals("Old Album"));
        set(act, R.id.title, "Renamed");
        set(act, R.id.album_artist, "New Band");
        ((EditText) act.findViewById(R.id.metadata_edit_container).findViewWithTag("track-number-" + b.getId())).setText("5");
        // The per-track number fields are tagged "track-number-" plus the media id; b's field now
        // says 5 while the name and album artist apply to every track.
        act.findViewById(R.id.metadata_edit_save).performClick();
        waitFor(act::isFinishing);

        // Each track's row, its album row and that album's artist must all show the edit.
        for (Media m : new Media[] {a, b}) {
            Media row = MediaDao.load(app, m.getId());
            assertEquals("Renamed", row.getAlbum());
            Album album = AlbumDao.load(app, row.getAlbumId());
            assertEquals("Renamed", album.getAlbum());
            assertEquals("New Band", AlbumArtistDao.load(app, album).get(0).getArtist());
        }
        assertEquals(5, (int) MediaDao.load(app, b.getId()).getTrack());
        ID3v2 tag = new Mp3File(mp3).getId3v2Tag();
        assertEquals("Renamed", tag.getAlbum());
        assertEquals("New Band", tag.getAlbumArtist());
        IsoFile iso = new IsoFile(m4a);
        // The m4a is checked through its iTunes item atoms: ©alb for the album, aART for the album
        // artist and trkn for the track number.
        assertEquals("Renamed", ((AbstractAppleMetaDataBox) Path.getPath(iso, "/moov/udta/meta/ilst/©alb")).getValue());
        assertEquals("New Band", ((AbstractAppleMetaDataBox) Path.getPath(iso, "/moov/udta/meta/ilst/aART")).getValue());
        assertEquals(5, ((AppleTrackNumberBox) Path.getPath(iso, "/moov/udta/meta/ilst/trkn")).getTrackNumber());
        iso.close();
    }

    @Test
    public void renamingAnAlbumOfAnUnknownArtistWithTheArtistLeftBlankKeepsTheUnknownArtist() throws Exception {
        // A null artist leads the sync to give the album the placeholder artist checked below.
        Media a = add(writeMp3(new File(dir, "a.mp3"), "A", 5), "A", null, "Old Album", 1);
        MetadataEditActivity act = open(new Intent(app, MetadataEditActivity.class)
                .setData(AlbumsStore.getItemContentUri(a.getAlbumId())));
        waitFor(() -> text(act, R.id.title).equals("Old Album"));
        // The placeholder is not put into the field, which stays empty.
        assertEquals("", text(act, R.id.album_artist));
        set(act, R.id.title, "Renamed");
        act.findViewById(R.id.metadata_edit_save).performClick();
        waitFor(act::isFinishing);

        Album album = AlbumDao.load(app, MediaDao.load(app, a.getId()).getAlbumId());
        assertEquals("Renamed", album.getAlbum());
        // Saving with the artist field blank keeps the placeholder rather than storing an empty
        // artist.
        assertEquals("Unknown artist", AlbumArtistDao.load(app, album).get(0).getArtist());
    }

    @Test
    public void previewUpdateSavesTheCandidateInTheEditScreen() throws Exception {
        File file = writeMp3(new File(dir, "song.mp3"), "Song", 5);
        Media media = add(file, "Song", "Artist", "Album", 1);
        // The candidate reaches the preview screen as an intent extra.
        MetadataCandidate candidate = new MetadataCandidate();
        candidate.title = "Cand Title";
        candidate.artist = "Cand Artist";
        candidate.album = "Cand Album";
        candidate.albumArtist = "Cand Band";
        candidate.trackNo = 3;
        candidate.albumTrackCount = 9;
        Uri uri = MediaStore.getItemContentUri(media.getId());
        // The preview is started with the "_uri" extra and the candidate, not with a data URI.
        MetadataEditActivity preview = open(new Intent(app, MetadataEditActivity.class).putExtra("_uri", uri)
                .putExtra("jp.co.cytenex.CANDIDATE_VIEW", candidate));
        waitFor(() -> text(preview, R.id.title).equals("Cand Title"));
        // The track-number field shows trackNo and albumTrackCount together as "3/9".
        assertEquals("3/9", text(preview, R.id.track_number));

        // The update button finishes the preview and hands the candidate on by starting a new
        // activity.
        preview.findViewById(R.id.update_data).performClick();
        assertTrue(preview.isFinishing());
        Intent update = shadowOf(preview).getNextStartedActivity();
        assertEquals("jp.co.cytenex.UPDATE_TRACK", update.getAction());
        // Opening the UPDATE_TRACK intent in a new edit screen is what performs the save.
        MetadataEditActivity edit = open(update);
        // Waits until the title is in the database, the form exists and the fragment's saveTask is
        // cleared, which the test treats as the save having finished before the file is read.
        waitFor(() -> "Cand Title".equals(MediaDao.load(app, media.getId()).getTitle())
                && edit.findViewById(R.id.title) != null && ((MetadataEditFragment) edit.getSupportFragmentManager()
                        .findFragmentById(R.id.metadata_edit_container)).saveTask == null);

        Media row = MediaDao.load(app, media.getId());
        assertEquals("Cand Album", AlbumDao.load(app, row.getAlbumId()).getAlbum());
        assertEquals("Cand Artist", MediaArtistsDao.load(app, row).get(0).getArtist());
        ID3v2 tag = new Mp3File(file).getId3v2Tag();
        assertEquals("Cand Title", tag.getTitle());
        assertEquals("Cand Band", tag.getAlbumArtist());
        // Only the track number goes into the ID3 track field, without the album's count.
        assertEquals("3", tag.getTrack());
    }

    @Test
    public void importingAnM4aReadsItsSortAtomsIntoTheReadings() throws Exception {
        File m4a = new File(dir, "tokyo.m4a");
        // plain.m4a from writeM4a is the base file; the tagged copy is written out as tokyo.m4a.
        IsoFile iso = new IsoFile(writeM4a(new File(dir, "plain.m4a")));
        AppleItemListBox ilst = new AppleItemListBox();
        // Title, album and sort-album atoms, built with mp4parser's Apple box classes.
        AbstractAppleMetaDataBox[] tags = {new AppleTrackTitleBox(), new AppleAlbumBox(), new AppleSortAlbumBox()};
        String[] values = {"東京", "夜", "ヨル"};
        for (int i = 0; i < tags.length; i++) {
            tags[i].setValue(values[i]);
            ilst.addBox(tags[i]);
        }
        UnknownBox sonm = new UnknownBox("sonm"); // a "data" atom: size, "data", type 1 (UTF-8), locale, text
        // sonm, the sort-name atom, has no box class here, so its payload is built by hand.
        byte[] reading = "トウキョウ".getBytes(StandardCharsets.UTF_8);
        // The header is 16 bytes (size, "data", type and locale, 4 bytes each) followed by the
        // reading; five katakana at 3 UTF-8 bytes each are 15 bytes, so the size field is 31.
        sonm.setData(ByteBuffer.allocate(16 + reading.length).putInt(16 + reading.length)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(0).put(reading).rewind());
        ilst.addBox(sonm);
        MetaBox meta = new MetaBox();
        meta.addBox(ilst);
        UserDataBox udta = new UserDataBox();
        udta.addBox(meta);
        // Nests ilst in meta, meta in udta and udta in moov, the moov/udta/meta/ilst path the tag
        // readers use.
        iso.getMovieBox().addBox(udta);
        try (FileOutputStream out = new FileOutputStream(m4a)) {
            // getBox writes the whole box tree, with the new atoms, to the output file's channel.
            iso.getBox(out.getChannel());
        }
        iso.close();

        Media media = add(m4a, "東京", "Artist", "夜", 1);
        // The readings are derived asynchronously: the title's reading comes from sonm and the
        // album's from the sort-album atom, both stored in hiragana.
        waitFor(() -> "とうきょう".equals(MediaDao.load(app, media.getId()).getReading())
                && "よる".equals(AlbumDao.load(app, media.getAlbumId()).getReading()));
        Media row = MediaDao.load(app, media.getId());
        assertEquals(1, (int) row.getSorting());
        // Yomigana keeps the katakana exactly as it is written in the file.
        assertEquals("トウキョウ", row.getYomigana());
        assertEquals(1, (int) AlbumDao.load(app, media.getAlbumId()).getSorting());
    }

    private static void set(Activity act, int id, String value) {
        ((EditText) act.findViewById(id)).setText(value);
    }

    /**
     * Returns an empty string while the view does not exist yet, so a waitFor condition can be
     * polled before the layout is ready.
     */
    private static String text(Activity act, int id) {
        TextView view = act.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /**
     * Up to 500 rounds of an idle and a 20 ms sleep, about 10 seconds. The idle runs the
     * main-thread callbacks that background work posts, and the sleep gives background threads
     * time to run. A condition that never holds fails the test with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted wait fails the test instead of being ignored.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
