/*
 * Holds the tag values to write into one audio file and picks a format-specific writer from the
 * file extension. newJob fills the shared protected fields from a property map, and execute then
 * runs in the chosen subclass. Each subclass checks space with getFreeSpace and writes through a
 * temp file from getTempFile.
 */
package jp.co.cytenex.metadata;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

@SuppressLint("DefaultLocale")
public abstract class Job {
    protected String path;
    protected Long mediaId;
    protected String title;
    protected String artist;
    protected String album;
    protected String titleYomi;
    protected String artistYomi;
    protected String albumYomi;
    protected String trackno;
    protected String diskno;
    protected String albumArtist;
    protected String albumArtistYomi;

    /**
     * The long cast comes before the multiply, so 4096-byte blocks times 1,000,000 free blocks
     * gives 4,096,000,000 instead of overflowing int.
     */
    protected long getFreeSpace(File aPath) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            StatFs stat = new StatFs(aPath.getPath());
            return ((long)stat.getBlockSize()) * stat.getAvailableBlocks();
        }
        else {
            return aPath.getFreeSpace();
        }
    }

    /**
     * The extension match ignores case, so "SONG.MP3" gives an Mp3Job. Any other extension, or a
     * null path, returns null. Map keys that are absent leave their field null.
     */
    public static Job newJob(String aPath, Long aMediaID, HashMap<String, String> someProperties) {
        if(aPath == null) return null;

        Job aJob = null;
        if(aPath.toLowerCase().endsWith(".m4a") || aPath.toLowerCase().endsWith(".mp4")) {
            aJob = new Mp4Job();
        }
        else if(aPath.toLowerCase().endsWith(".mp3")) {
            aJob = new Mp3Job();
        }

        if(aJob != null) {
            aJob.path = aPath;
            aJob.mediaId = aMediaID;
            aJob.title = someProperties.get("title");
            aJob.titleYomi = someProperties.get("titleYomi");
            aJob.artist = someProperties.get("artist");
            aJob.artistYomi = someProperties.get("artistYomi");
            aJob.albumArtist = someProperties.get("albumArtist");
            aJob.albumArtistYomi = someProperties.get("albumArtistYomi");
            aJob.album = someProperties.get("album");
            aJob.albumYomi = someProperties.get("albumYomi");
            aJob.trackno = someProperties.get("tracknumber");
            aJob.diskno = someProperties.get("disknumber");

        }
        return aJob;
    }

    abstract public void execute() throws IOException;

    public Long getMediaId() {
        return mediaId;
    }

    /**
     * The random UUID name sits in the target's own directory, which keeps the later rename within
     * one filesystem.
     */
    File getTempFile() {
        File aDir = (new File(path)).getParentFile();

        return new File(aDir, UUID.randomUUID().toString());
    }
}
