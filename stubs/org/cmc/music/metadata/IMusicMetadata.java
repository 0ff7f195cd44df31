/*
 * Stand-in for org.cmc.music's IMusicMetadata (the MyID3 tag library, not served by any registry):
 * the tag values of one MP3 file. Only the values Mp3Job edits are held.
 */
package org.cmc.music.metadata;

public interface IMusicMetadata {
    String getAlbum();
    void setAlbum(String album);

    /** The band is the album artist (ID3v2 frame TPE2). */
    String getBand();
    void setBand(String band);

    String getArtist();
    void setArtist(String artist);

    String getSongTitle();
    void setSongTitle(String songTitle);

    Number getTrackNumberNumeric();
    void setTrackNumberNumeric(Number trackNumber);

    /** The disc number (ID3v2 frame TPOS). */
    Number getPartOfSetIndex();
    void setPartOfSetIndex(Number partOfSetIndex);
}
