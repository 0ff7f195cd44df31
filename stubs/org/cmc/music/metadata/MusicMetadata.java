/*
 * Stand-in for org.cmc.music's MusicMetadata (the MyID3 tag library, not served by any registry):
 * plain holder of the tag values; a null value means "not set" and leaves the file's frame alone.
 */
package org.cmc.music.metadata;

public class MusicMetadata implements IMusicMetadata {
    private String album;
    private String band;
    private String artist;
    private String songTitle;
    private Number trackNumber;
    private Number partOfSetIndex;

    public static MusicMetadata createEmptyMetadata() {
        return new MusicMetadata();
    }

    @Override
    public String getAlbum() {
        return album;
    }

    @Override
    public void setAlbum(String album) {
        this.album = album;
    }

    @Override
    public String getBand() {
        return band;
    }

    @Override
    public void setBand(String band) {
        this.band = band;
    }

    @Override
    public String getArtist() {
        return artist;
    }

    @Override
    public void setArtist(String artist) {
        this.artist = artist;
    }

    @Override
    public String getSongTitle() {
        return songTitle;
    }

    @Override
    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    @Override
    public Number getTrackNumberNumeric() {
        return trackNumber;
    }

    @Override
    public void setTrackNumberNumeric(Number trackNumber) {
        this.trackNumber = trackNumber;
    }

    @Override
    public Number getPartOfSetIndex() {
        return partOfSetIndex;
    }

    @Override
    public void setPartOfSetIndex(Number partOfSetIndex) {
        this.partOfSetIndex = partOfSetIndex;
    }
}
