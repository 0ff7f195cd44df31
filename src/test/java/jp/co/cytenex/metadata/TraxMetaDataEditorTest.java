/*
 * Tests TraxMetaDataEditor's direct and queued writes on small MP3 and M4A files, built byte by
 * byte in a temporary folder. The MP3 test reads the tag back with mp3agic and checks that the
 * frame count did not change. The M4A tests read the ilst atoms back with mp4parser and check that
 * the stco chunk offset still points at the payload after moov grows. The queued test listens for
 * both job broadcasts, initializes the editor with the application context, and waits for exactly
 * one failure on a missing file. writeMp3 and writeM4a are public static file builders.
 */
package jp.co.cytenex.metadata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.FileTypeBox;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MediaBox;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.MediaInformationBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.SampleTableBox;
import com.coremedia.iso.boxes.StaticChunkOffsetBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.coremedia.iso.boxes.UnknownBox;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.apple.AbstractAppleMetaDataBox;
import com.coremedia.iso.boxes.apple.AppleTrackNumberBox;
import com.googlecode.mp4parser.util.Path;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TraxMetaDataEditorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Known bytes are placed in mdat, so after an edit the test can look for them where stco
     * points.
     */
    private static final byte[] PAYLOAD = "audio-payload-bytes".getBytes(StandardCharsets.US_ASCII);

    /**
     * Each call returns a new map, so a test can change its copy freely.
     */
    private static HashMap<String, String> edit() {
        HashMap<String, String> data = new HashMap<>();
        data.put(TraxMetaDataEditor.META_TITLE, "New Title");
        data.put(TraxMetaDataEditor.META_ARTIST, "New Artist");
        data.put(TraxMetaDataEditor.META_ALBUM_ARTIST, "New Band");
        data.put(TraxMetaDataEditor.META_ALBUM, "New Album");
        data.put(TraxMetaDataEditor.META_TRACK_NUMBER, "7");
        data.put(TraxMetaDataEditor.META_DISK_NUMBER, "2");
        return data;
    }

    @Test
    public void mp3EditWritesTheNewTagsAndKeepsTheAudio() throws Exception {
        File mp3 = writeMp3(tmp.newFile("song.mp3"), "Old Title", 5);
        // The frame count before the edit, used to show that the rewrite kept every audio frame.
        int frames = new Mp3File(mp3).getFrameCount();

        TraxMetaDataEditor.executeWrite(mp3.getPath(), 1L, edit());

        // The file is read back right after the call, so executeWrite must have finished writing
        // before it returns.
        Mp3File read = new Mp3File(mp3);
        ID3v2 tag = read.getId3v2Tag();
        assertEquals("New Title", tag.getTitle());
        assertEquals("New Artist", tag.getArtist());
        assertEquals("New Band", tag.getAlbumArtist());
        assertEquals("New Album", tag.getAlbum());
        assertEquals("7", tag.getTrack());
        assertEquals("2", tag.getPartOfSet());
        assertEquals(frames, read.getFrameCount());
        assertEquals(1, tmp.getRoot().list().length); // no temp file left beside it
    }

    @Test
    public void mp4EditWritesTheIlstAndShiftsTheChunkOffsets() throws Exception {
        File m4a = writeM4a(tmp.newFile("song.m4a"));

        TraxMetaDataEditor.executeWrite(m4a.getPath(), 2L, edit());

        IsoFile iso = new IsoFile(m4a);
        // ©nam, ©ART, aART and ©alb are the iTunes atoms for title, artist, album artist and
        // album.
        assertEquals("New Title", value(iso, "©nam"));
        assertEquals("New Artist", value(iso, "©ART"));
        assertEquals("New Band", value(iso, "aART"));
        assertEquals("New Album", value(iso, "©alb"));
        // trkn is read as a number rather than as text.
        assertEquals(7, ((AppleTrackNumberBox) Path.getPath(iso, "/moov/udta/meta/ilst/trkn")).getTrackNumber());
        // udta grew in front of mdat: the chunk offset must still point at the audio bytes
        long offset = ((ChunkOffsetBox) Path.getPath(iso, "/moov/trak/mdia/minf/stbl/stco")).getChunkOffsets()[0];
        iso.close();
        byte[] bytes = Files.readAllBytes(m4a.toPath());
        // Compares the bytes at the stored offset with PAYLOAD; an offset left at its old value
        // would land before the moved mdat data.
        assertArrayEquals(PAYLOAD, Arrays.copyOfRange(bytes, (int) offset, (int) offset + PAYLOAD.length));
    }

    @Test
    public void mp4EditOfAnExistingDiscAtomWritesTheNewDiscNumber() throws Exception {
        File m4a = writeM4a(tmp.newFile("song.m4a"));
        // The first edit creates the disk atom, so the second edit has to change an atom that
        // already exists.
        TraxMetaDataEditor.executeWrite(m4a.getPath(), 2L, edit());
        HashMap<String, String> disc = new HashMap<>();
        // This map holds only the disc number; every other field is absent.
        disc.put(TraxMetaDataEditor.META_DISK_NUMBER, "3");

        TraxMetaDataEditor.executeWrite(m4a.getPath(), 2L, disc);

        IsoFile iso = new IsoFile(m4a);
        // Reads the 16-bit value at byte 18 of the atom's raw content and expects the new disc
        // number there.
        assertEquals(3, ((UnknownBox) Path.getPath(iso, "/moov/udta/meta/ilst/disk")).getData().getShort(18));
        iso.close();
    }

    @Test
    public void queuedJobOnAMissingFileIsReportedAsTargetFileNotFound() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(TraxMetaDataEditor.TRAXMETAWRITER_JOB_FAILED);
        // COMPLETED is also heard, so a wrongly completed job would show up as a wrong or extra
        // entry.
        filter.addAction(TraxMetaDataEditor.TRAXMETAWRITER_JOB_COMPLETED);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        TraxMetaDataEditor.init(context);

        // The job is accepted even though the file does not exist; the failure arrives later as a
        // broadcast.
        assertTrue(TraxMetaDataEditor.enqueueWrite(new File(tmp.getRoot(), "gone.mp3").getPath(), 4L, edit()));
        // Waits for up to 100 × 20 ms; each idle delivers the broadcasts the worker posted to the
        // main looper.
        for (int i = 0; i < 100 && received.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, received.size());
        assertEquals(TraxMetaDataEditor.TRAXMETAWRITER_JOB_FAILED, received.get(0).getAction());
        assertEquals(4L, received.get(0).getLongExtra(TraxMetaDataEditor.EXTRA_JOB_MEDIA_ID, 0));
        assertEquals(TraxMetaDataEditor.FailureCause.TargetFileNotFound,
                received.get(0).getSerializableExtra(TraxMetaDataEditor.EXTRA_JOB_FAILURE_CAUSE));
    }

    private static String value(IsoFile iso, String type) {
        // Looks up the atom by type under ilst and returns its text value.
        return ((AbstractAppleMetaDataBox) Path.getPath(iso, "/moov/udta/meta/ilst/" + type)).getValue();
    }

    /** An ID3v2.3 tag holding only a title, then MPEG-1 layer III frames (128 kbit/s, 44.1 kHz). */
    public static File writeMp3(File file, String title, int frameCount) throws IOException {
        // A TIT2 frame: a 4-byte id, a 4-byte size that counts the encoding byte plus the text, 2
        // flag bytes and an encoding byte of 0 for ISO-8859-1. For "Old Title" the size is 10, so
        // the whole frame is 20 bytes.
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        byte[] text = title.getBytes(StandardCharsets.ISO_8859_1);
        frame.write("TIT2".getBytes(StandardCharsets.US_ASCII));
        writeInt(frame, text.length + 1);
        frame.write(new byte[] {0, 0, 0});
        frame.write(text);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // "ID3", version 3.0, and no flags.
        out.write(new byte[] {'I', 'D', '3', 3, 0, 0});
        int size = frame.size();
        // The tag size is split into four 7-bit groups with the high bit of each byte clear. A
        // size of 20 gives {0, 0, 0, 20}, and 200 would give {0, 0, 1, 72}.
        out.write(new byte[] {(byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)});
        frame.writeTo(out);
        for (int i = 0; i < frameCount; i++) {
            // 417 is 144 × 128000 / 44100 rounded down, the unpadded frame length at the header's
            // rate, so each frame header starts where the last frame ends. The rest of each frame
            // is zeros.
            byte[] mpeg = new byte[417];
            mpeg[0] = (byte) 0xff;
            mpeg[1] = (byte) 0xfb;
            mpeg[2] = (byte) 0x90;
            mpeg[3] = (byte) 0x44;
            out.write(mpeg);
        }
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /** ftyp, a moov with one sound track and no udta, then an mdat after it that stco points into. */
    public static File writeM4a(File file) throws IOException {
        IsoFile iso = new IsoFile();
        iso.addBox(new FileTypeBox("M4A ", 0, Arrays.asList("M4A ", "mp42", "isom")));
        MovieBox moov = new MovieBox();
        MovieHeaderBox mvhd = new MovieHeaderBox();
        mvhd.setTimescale(1000);
        // The only track has id 1, so the next free id is 2.
        mvhd.setNextTrackId(2);
        moov.addBox(mvhd);
        TrackBox trak = new TrackBox();
        TrackHeaderBox tkhd = new TrackHeaderBox();
        tkhd.setTrackId(1);
        trak.addBox(tkhd);
        MediaBox mdia = new MediaBox();
        MediaHeaderBox mdhd = new MediaHeaderBox();
        mdhd.setTimescale(44100);
        mdhd.setLanguage("und");
        mdia.addBox(mdhd);
        HandlerBox hdlr = new HandlerBox();
        hdlr.setHandlerType("soun");
        mdia.addBox(hdlr);
        MediaInformationBox minf = new MediaInformationBox();
        SampleTableBox stbl = new SampleTableBox();
        StaticChunkOffsetBox stco = new StaticChunkOffsetBox();
        // A placeholder entry gives stco its final size, so iso.getSize() below already counts it.
        stco.setChunkOffsets(new long[] {0});
        stbl.addBox(stco);
        minf.addBox(stbl);
        mdia.addBox(minf);
        trak.addBox(mdia);
        moov.addBox(trak);
        iso.addBox(moov);
        // mdat is written right after the boxes with an 8-byte header, so its payload starts at
        // the size of ftyp and moov plus 8.
        stco.setChunkOffsets(new long[] {iso.getSize() + 8});

        FileOutputStream out = new FileOutputStream(file);
        try {
            // Writes the whole box tree to the file channel; the mdat bytes follow directly
            // through the same stream.
            iso.getBox(out.getChannel());
            ByteArrayOutputStream mdat = new ByteArrayOutputStream();
            // The mdat size counts its own 8-byte header plus the payload.
            writeInt(mdat, 8 + PAYLOAD.length);
            mdat.write("mdat".getBytes(StandardCharsets.US_ASCII));
            mdat.write(PAYLOAD);
            out.write(mdat.toByteArray());
        } finally {
            out.close();
        }
        return file;
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        // Big-endian order; write(int) keeps only the low 8 bits of each shifted value.
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
