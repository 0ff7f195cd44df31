/*
 * Rewrites the iTunes-style item metadata of an MP4 or M4A file in place using the mp4parser box
 * model. execute parses the file, finds or creates the moov/udta/meta/ilst chain, and sets one
 * item box for each non-null field. It then compares the udta size before and after the edits. If
 * media data sits behind moov, every chunk offset is shifted by that difference. The box tree is
 * written to a temp file next to the input and renamed over it. The encode and decode helpers
 * build or read raw "data" payloads for items stored as untyped boxes.
 */
package jp.co.cytenex.metadata;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.MetaBox;
import com.coremedia.iso.boxes.StaticChunkOffsetBox;
import com.coremedia.iso.boxes.UnknownBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.coremedia.iso.boxes.apple.AppleAlbumArtistBox;
import com.coremedia.iso.boxes.apple.AppleAlbumBox;
import com.coremedia.iso.boxes.apple.AppleArtistBox;
import com.coremedia.iso.boxes.apple.AppleItemListBox;
import com.coremedia.iso.boxes.apple.AppleSortAlbumBox;
import com.coremedia.iso.boxes.apple.AppleTrackNumberBox;
import com.coremedia.iso.boxes.apple.AppleTrackTitleBox;
import com.googlecode.mp4parser.util.Path;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import jp.co.cytenex.exception.NoEnoughFreeSpaceException;
import jp.co.cytenex.exception.UnsupportedFileFormat;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.mdj.FileSystemException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class Mp4Job extends Job {
    private final Logger log = new Logger(Mp4Job.class.getSimpleName(), true);

    /**
     * As the tag size increases or decreases the location of the data needs to be corrected.
     * @param isoFile the parsed file
     * @param correction the number of bytes the offsets needs to be shifted
     */
    private static void correctChunkOffsets(IsoFile isoFile, long correction) {
        // Only boxes at this stco path are matched, one per trak. Each is rebuilt with every
        // offset moved by correction, so with a correction of 150 an offset of 1,000 becomes
        // 1,150.
        List<Box> chunkOffsetBoxes = Path.getPaths(isoFile, "/moov[0]/trak/mdia[0]/minf[0]/stbl[0]/stco[0]");
        for (Box chunkOffsetBox : chunkOffsetBoxes) {
            // The replacement box is appended after the parent's other children, so the new stco
            // ends up last inside stbl.
            LinkedList<Box> nuParent = new LinkedList<Box>(chunkOffsetBox.getParent().getBoxes());
            nuParent.remove(chunkOffsetBox);
            long[] cos = ((ChunkOffsetBox) chunkOffsetBox).getChunkOffsets();
            for (int j = 0; j < cos.length; j++) {
                cos[j] = cos[j] + correction;
            }

            StaticChunkOffsetBox stco = new StaticChunkOffsetBox();
            stco.setChunkOffsets(cos);
            nuParent.add(stco);
            chunkOffsetBox.getParent().setBoxes(nuParent);
        }
    }

    /**
     * Builds a text item payload: a 4-byte total size, the "data" type, a 4-byte value of 1, a
     * 4-byte zero, then the string's bytes in the platform default charset. For "abc" the size
     * field is 16 + 3 = 19.
     */
    private static ByteBuffer encodeAppleBoxData(String aText) {
        byte[] aStringBytes = aText.getBytes();

        ByteBuffer data = ByteBuffer.allocate(16 + aStringBytes.length);

        data.putInt(16 + aStringBytes.length);
        data.put("data".getBytes());
        data.putInt(1);
        data.putInt(0);
        data.put(aStringBytes);
        return data;
    }

    /**
     * The disk payload is 22 bytes: size, "data", two 4-byte zeros and a zero short. The number
     * follows at offset 18 and the count at offset 20, the same offsets that
     * getDiskNumberAndCountFromAppleBoxData reads back.
     */
    private static ByteBuffer encodeAppleBoxDataDiskNo(short aNo, short aCount) {
        ByteBuffer data = ByteBuffer.allocate(22);

        data.putInt(22);
        data.put("data".getBytes());
        data.putInt(0);
        data.putInt(0);
        data.putShort((short)0);
        data.putShort(aNo);
        data.putShort(aCount);
        return data;
    }

    /**
     * The track layout is the disk layout plus a trailing zero short, 24 bytes in all, so the
     * number and count stay at offsets 18 and 20.
     */
    private static ByteBuffer encodeAppleBoxDataTrackNo(short aNo, short aCount) {
        ByteBuffer data = ByteBuffer.allocate(24);

        data.putInt(24);
        data.put("data".getBytes());
        data.putInt(0);
        data.putInt(0);
        data.putShort((short)0);
        data.putShort(aNo);
        data.putShort(aCount);
        data.putShort((short)0);
        return data;
    }

    /**
     * It reads with absolute offsets, so the buffer's position does not matter. A null buffer or a
     * size field other than 22 gives null.
     */
    private static short[] getDiskNumberAndCountFromAppleBoxData(ByteBuffer aBox) {
        if(aBox == null || aBox.getInt(0) != 22) return null;
        short[] res = new short[2];
        res[0] = aBox.getShort(18);
        res[1] = aBox.getShort(20);

        return res;
    }

    /**
     * Same as the disk reader, but it accepts only a size field of 24, which matches the track
     * layout.
     */
    private static short[] getTrackNumberAndCountFromAppleBoxData(ByteBuffer aBox) {
        if(aBox == null || aBox.getInt(0) != 24) return null;
        short[] res = new short[2];
        res[0] = aBox.getShort(18);
        res[1] = aBox.getShort(20);

        return res;
    }

    /**
     * Correcting the chunk offsets will become necessary if the actual number of bytes inserted or deleted
     * before the mdat box which leads to a relocation of the mdat box's content.
     * @param isoFile File to be checked
     * @return true if offsets need correction
     * @throws UnsupportedFileFormat if the correction wouldn't be calculated correctly
     */
    private static boolean needsOffsetCorrection(IsoFile isoFile) throws UnsupportedFileFormat {
        List<Box> mdatBoxes = Path.getPaths(isoFile, "mdat");
        List<Box> moofBoxes =  Path.getPaths(isoFile, "moof");
        // Any moof box marks a fragmented file, and that file is rejected before any counting.
        if (moofBoxes.size() > 0) {
            throw new UnsupportedFileFormat("Fragmented MP4 files need correction, too. (But I would need to look where)");
        }

        int mdatsInFrontOfMoov = 0;
        // Counts the top-level mdat boxes seen before moov. An mdat in front of moov does not move
        // when moov grows.
        for (Box box : isoFile.getBoxes()) {
            if ("mdat".equals(box.getType())) {
                mdatsInFrontOfMoov++;
            } else if ("moov".equals(box.getType())) {
                break;
            }
        }

        // Traces: [ftyp, mdat, moov] counts 1 of 1 and returns false. [ftyp, moov, mdat] counts 0
        // of 1 and returns true. [ftyp, mdat, moov, mdat] has 2 mdats with one after moov, so it
        // throws.
        if (mdatBoxes.size() > 1 && mdatBoxes.size() - mdatsInFrontOfMoov > 0) {
            throw new UnsupportedFileFormat("There might be the weird case that a file has two mdats. One before moov and one after moov. That would need special handling therefore I just throw an exception here. ");
        }
        return mdatBoxes.size() != mdatsInFrontOfMoov;
    }

    @Override
    public void execute() throws IOException {
        File input = new File(path);
        File temp = getTempFile();
        FileOutputStream os = null;
        IsoFile isoFile = null;

        try {
            if(!input.exists()) {
                throw new FileNotFoundException("File " + path + " not exists");
            }

            if(!input.canWrite()) {
                throw new FileSystemException("No write permissions to file "+path);
            }

            // This is the same margin as the MP3 path: the input's size plus 500,000 bytes must be
            // free in the target's directory.
            if(getFreeSpace(temp.getParentFile()) < input.length()+500*1000) {
                throw new NoEnoughFreeSpaceException(temp.getParentFile().getAbsolutePath());
            }

            // IsoFile keeps the input open until close() further down. That close happens before
            // the rename.
            isoFile = new IsoFile(input);

            long currentSize;

            // The udta size is captured before any edit, so the later difference measures exactly
            // the bytes added or removed. A missing udta counts as 0 and is appended to moov.
            UserDataBox udta = (UserDataBox) Path.getPath(isoFile, "/moov/udta");
            if (udta == null) {
                currentSize = 0;
                udta = new UserDataBox();
                isoFile.getMovieBox().addBox(udta);
            }
            else {
                currentSize = udta.getSize();
            }

            // meta and ilst are created only when absent, so existing items not touched below keep
            // their contents.
            MetaBox meta = (MetaBox)Path.getPath(udta, "meta");
            if (meta == null) {
                meta = new MetaBox();
                udta.addBox(meta);
            }



            AppleItemListBox ilst = (AppleItemListBox) Path.getPath(meta, "ilst");
            if (ilst == null) {
                ilst = new AppleItemListBox();
                meta.addBox(ilst);
            }

            // An empty trackno skips the track item entirely, unlike the MP3 writer. A value that
            // fails to parse is logged and written as 0.
            if(trackno != null && trackno.length() > 0) {
                short[] trackNoCount = new short[]{0,0};
                try {
                    if(trackno.length() > 0) {
                        trackNoCount[0] = Short.parseShort(trackno);
                    }
                } catch (NumberFormatException ex) {
                    log.e(ex);
                }

                AppleTrackNumberBox trkn = (AppleTrackNumberBox) Path.getPath(ilst, "trkn");
                // When no trkn exists, a raw box is added holding the number and a count of 0. An
                // existing trkn only has its number replaced.
                if(trkn == null) {
                    UnknownBox unknBox = new UnknownBox("trkn");
                    ilst.addBox(unknBox);
                    unknBox.setData(encodeAppleBoxDataTrackNo(trackNoCount[0], trackNoCount[1]));
                }
                else {
                    trkn.setTrackNumber((byte) trackNoCount[0]);
                }
            }

            // The number stays 0 when parsing fails, and the failure is logged.
            if(diskno != null && diskno.length() > 0) {
                short[] diskNoCount = new short[]{0,0};
                try {
                    diskNoCount[0] = Short.parseShort(diskno);
                } catch (NumberFormatException ex) {
                    log.e(ex);
                }

                // An existing disk box keeps its count.
                UnknownBox disk = (UnknownBox) Path.getPath(ilst, "disk");
                if(disk == null) {
                    disk = new UnknownBox("disk");
                    ilst.addBox(disk);
                }
                else {
                    // If the stored payload is not the 22-byte layout, the decoder returns null
                    // and the count stays 0.
                    short[] tmpNo = getDiskNumberAndCountFromAppleBoxData(disk.getData());
                    if(tmpNo != null) {
                        diskNoCount[1] = tmpNo[1];
                    }
                }

                disk.setData(encodeAppleBoxDataDiskNo(diskNoCount[0], diskNoCount[1]));
            }

            // Each text field below follows one pattern: skip it when null, otherwise reuse the
            // matching item box or append a new one, then overwrite its value. An empty string is
            // written, not skipped.
            if(title != null) {
                AppleTrackTitleBox title_box = (AppleTrackTitleBox) Path.getPath(ilst, "©nam");
                if (title_box == null) {
                    title_box = new AppleTrackTitleBox();
                    ilst.addBox(title_box);
                }
                title_box.setValue(title);
            }

            // The Yomi values go into the sort items sonm, soar, soaa and soal. The first three
            // are raw boxes filled by encodeAppleBoxData.
            if(titleYomi != null) {
                UnknownBox title_box = (UnknownBox)Path.getPath(ilst, "sonm");
                if (title_box == null) {
                    title_box = new UnknownBox("sonm");
                    ilst.addBox(title_box);
                }
                title_box.setData(encodeAppleBoxData(titleYomi));
            }

            if(artist != null) {
                AppleArtistBox artist_box = (AppleArtistBox)Path.getPath(ilst, "©ART");
                if (artist_box == null) {
                    artist_box = new AppleArtistBox();
                    ilst.addBox(artist_box);
                }
                artist_box.setValue(artist);
            }

            if(artistYomi != null) {
                UnknownBox artist_box = (UnknownBox)Path.getPath(ilst, "soar");
                if (artist_box == null) {
                    artist_box = new UnknownBox("soar");
                    ilst.addBox(artist_box);
                }
                artist_box.setData(encodeAppleBoxData(artistYomi));
            }

            if(albumArtist != null) {
                AppleAlbumArtistBox albumArtist_box = (AppleAlbumArtistBox) Path.getPath(ilst, "aART");
                if (albumArtist_box == null) {
                    albumArtist_box = new AppleAlbumArtistBox();
                    ilst.addBox(albumArtist_box);
                }
                albumArtist_box.setValue(albumArtist);
            }

            if(albumArtistYomi != null) {
                UnknownBox albumArtist_box = (UnknownBox) Path.getPath(ilst, "soaa");
                if (albumArtist_box == null) {
                    albumArtist_box = new UnknownBox("soaa");
                    ilst.addBox(albumArtist_box);
                }
                albumArtist_box.setData(encodeAppleBoxData(albumArtistYomi));
            }

            if(album != null) {
                AppleAlbumBox album_box = (AppleAlbumBox)Path.getPath(ilst, "©alb");
                if (album_box == null) {
                    album_box = new AppleAlbumBox();
                    ilst.addBox(album_box);
                }
                album_box.setValue(album);
            }

            if(albumYomi != null) {
                AppleSortAlbumBox albumSort_box = (AppleSortAlbumBox) Path.getPath(ilst, "soal");
                if (albumSort_box == null) {
                    albumSort_box = new AppleSortAlbumBox();
                    ilst.addBox(albumSort_box);
                }
                albumSort_box.setValue(albumYomi);
            }

            // Example: a udta of 200 bytes before and 350 after gives a correction of +150. A
            // newly created udta gives its full size, since currentSize was 0.
            long newSize = udta.getSize();

            // The correction applies only when an mdat lies after moov, because the resized moov
            // then shifts the media data by the same amount.
            if (needsOffsetCorrection(isoFile)) {
                correctChunkOffsets(isoFile, newSize - currentSize);
            }

            // getBox serialises the whole tree into the temp file. isoFile and os are closed and
            // set to null before the rename, so the quiet closes in finally have nothing left to
            // close.
            os = new FileOutputStream(temp);
            isoFile.getBox(os.getChannel());
            isoFile.close();
            isoFile = null;
            os.close();
            os = null;

            // If the rename fails, the input keeps its old contents. After a successful rename,
            // the delete in finally finds no temp file.
            if(!temp.renameTo(input)) {
                temp.delete();
                throw new IOException("Can not overwrite" + input.getAbsolutePath());
            }
        } finally {
            IOUtils.closeQuietly(isoFile);
            IOUtils.closeQuietly(os);
            FileUtils.deleteQuietly(temp);
        }
    }
}
