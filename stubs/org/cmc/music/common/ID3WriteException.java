/*
 * Stand-in for org.cmc.music's ID3WriteException (the MyID3 tag library, not served by any
 * registry): thrown when MyID3.write cannot write the tagged copy of an MP3 file.
 */
package org.cmc.music.common;

public class ID3WriteException extends Exception {
    public ID3WriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
