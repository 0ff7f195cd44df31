/*
 * Stand-in for org.cmc.music's MusicMetadataSet (the MyID3 tag library, not served by any
 * registry): what MyID3.read found in a file; merged holds the values of its ID3v2 and ID3v1 tags,
 * ID3v2 first.
 */
package org.cmc.music.metadata;

public class MusicMetadataSet {
    public final MusicMetadata merged;

    public MusicMetadataSet(MusicMetadata merged) {
        this.merged = merged;
    }
}
