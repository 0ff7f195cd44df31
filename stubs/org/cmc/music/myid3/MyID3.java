/*
 * Stand-in for org.cmc.music's MyID3 (the MyID3 tag library, not served by any registry). The ID3
 * reading and writing is done by mp3agic (com.mpatric:mp3agic).
 */
package org.cmc.music.myid3;

import com.mpatric.mp3agic.BaseException;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.IOException;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

public class MyID3 {

    /**
     * Reads the ID3v2 and ID3v1 tags of the file; null when it has neither. Values of the ID3v2 tag
     * win over those of the ID3v1 tag.
     */
    public MusicMetadataSet read(File file) throws IOException, BaseException {
        Mp3File mp3 = new Mp3File(file);
        if (!mp3.hasId3v2Tag() && !mp3.hasId3v1Tag()) {
            return null;
        }
        MusicMetadata merged = MusicMetadata.createEmptyMetadata();
        if (mp3.hasId3v1Tag()) {
            ID3v1 v1 = mp3.getId3v1Tag();
            merged.setAlbum(v1.getAlbum());
            merged.setArtist(v1.getArtist());
            merged.setSongTitle(v1.getTitle());
            merged.setTrackNumberNumeric(parseNumber(v1.getTrack()));
        }
        if (mp3.hasId3v2Tag()) {
            ID3v2 v2 = mp3.getId3v2Tag();
            if (v2.getAlbum() != null) merged.setAlbum(v2.getAlbum());
            if (v2.getArtist() != null) merged.setArtist(v2.getArtist());
            if (v2.getTitle() != null) merged.setSongTitle(v2.getTitle());
            if (v2.getTrack() != null) merged.setTrackNumberNumeric(parseNumber(v2.getTrack()));
            merged.setBand(v2.getAlbumArtist());
            merged.setPartOfSetIndex(parseNumber(v2.getPartOfSet()));
        }
        return new MusicMetadataSet(merged);
    }

    /**
     * Writes a copy of src to dst whose ID3v2 tag carries the values of newMeta; values it leaves
     * null keep the frames of src. Other frames of an existing ID3v2 tag are kept.
     */
    public void write(File src, File dst, MusicMetadataSet oldMeta, IMusicMetadata newMeta) throws IOException, ID3WriteException {
        try {
            Mp3File mp3 = new Mp3File(src);
            ID3v2 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : new ID3v24Tag();
            if (newMeta.getAlbum() != null) tag.setAlbum(newMeta.getAlbum());
            if (newMeta.getBand() != null) tag.setAlbumArtist(newMeta.getBand());
            if (newMeta.getArtist() != null) tag.setArtist(newMeta.getArtist());
            if (newMeta.getSongTitle() != null) tag.setTitle(newMeta.getSongTitle());
            if (newMeta.getTrackNumberNumeric() != null) tag.setTrack(newMeta.getTrackNumberNumeric().toString());
            if (newMeta.getPartOfSetIndex() != null) tag.setPartOfSet(newMeta.getPartOfSetIndex().toString());
            mp3.setId3v2Tag(tag);
            mp3.save(dst.getPath());
        } catch (BaseException ex) {
            throw new ID3WriteException("Can not write ID3 tag to " + dst, ex);
        }
    }

    /** "3" and "3/12" give 3; anything else gives null. */
    private static Number parseNumber(String value) {
        if (value == null) return null;
        int slash = value.indexOf('/');
        try {
            return Integer.valueOf((slash >= 0 ? value.substring(0, slash) : value).trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
