/*
 * Classifies a file path as playable media or a playlist purely by its lowercase suffix;
 * isSupportedFile accepts a path if either check passes.
 */
package jp.co.cytenex.traxcore.storage;

/**
 * The helpful class for determining if a media is supported.
 */
public class SupportedFormatHelper {

    private static final String MP3_SUFFIX = ".mp3";
    private static final String M3U_SUFFIX = ".m3u";
    private static final String AVI_SUFFIX = ".avi";
    private static final String MP4_SUFFIX = ".mp4";

    public static boolean isSupportedFile(String filePath) {
        return isSupportedMedia(filePath) || isSupportedPlaylist(filePath);
    }

    public static boolean isSupportedMedia(String filePath) {
        // The match is case-sensitive, so "song.MP3" returns false, and a null path throws
        // NullPointerException.
        return filePath.endsWith(MP3_SUFFIX) ||
                filePath.endsWith(AVI_SUFFIX) ||
                filePath.endsWith(MP4_SUFFIX);
    }

    public static boolean isSupportedPlaylist(String filePath) {
        // Only the exact ".m3u" ending counts, so "list.m3u8" returns false.
        return filePath.endsWith(M3U_SUFFIX);
    }
}
