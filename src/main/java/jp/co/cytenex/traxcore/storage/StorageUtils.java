package jp.co.cytenex.traxcore.storage;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;

/**
 * File helpers for paths stored in the library. A null path never exists and is never deleted.
 */
public class StorageUtils {

    private static final Logger log = new Logger(StorageUtils.class.getSimpleName(), true);

    /**
     * Music files deleted since the last refreshMediaStore; MediaStore still lists them.
     */
    private static final List<String> sDeletedMusicFiles = new ArrayList<String>();

    public static boolean fileExists(String path) {
        if (path == null) {
            return false;
        }
        return new File(path).exists();
    }

    /**
     * Like fileExists, but a folder of that name is not a media file.
     */
    public static boolean mediaFileExists(String path) {
        if (path == null) {
            return false;
        }
        return new File(path).isFile();
    }

    /**
     * The path with symbolic links and "." / ".." resolved, so that one file always has one path.
     * The path is returned unchanged when it cannot be resolved; null gives null.
     */
    public static String getCanonicalPath(String path) {
        if (path == null) {
            return null;
        }
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            log.w("Cannot get canonical path: " + path);
            return path;
        }
    }

    /**
     * Collapses repeated slashes, e.g. "/storage//music/" + "/a" becomes "/storage/music/a".
     */
    public static String repairPath(String path) {
        if (path == null) {
            return null;
        }
        // Only slashes change; a trailing slash stays, so "/a//b/" gives "/a/b/".
        return path.replaceAll("/{2,}", "/");
    }

    /**
     * Size in bytes; 0 for a missing file or a null path.
     */
    public static long getFileSize(String path) {
        if (path == null) {
            return 0;
        }
        return new File(path).length();
    }

    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // File.delete returns false instead of throwing for a missing file or a non-empty folder.
        boolean deleted = file.delete();
        if (!deleted) {
            log.w("File not deleted: " + path);
        }
        return deleted;
    }

    /**
     * Deletes a file that MediaStore knows; the next refreshMediaStore tells MediaStore it is gone.
     */
    public static boolean deleteMusicFile(String path) {
        boolean deleted = deleteFile(path);
        // Only files that were actually deleted are queued; a failed delete leaves MediaStore as
        // it is.
        if (deleted) {
            synchronized (sDeletedMusicFiles) {
                sDeletedMusicFiles.add(path);
            }
        }
        return deleted;
    }

    /**
     * Scans the music files deleted since the last call, which removes them from MediaStore.
     */
    public static void refreshMediaStore(Context context) {
        String[] paths;
        synchronized (sDeletedMusicFiles) {
            if (sDeletedMusicFiles.isEmpty()) {
                return;
            }
            // Copied and cleared under the lock, so files deleted during the scan wait for the
            // next call.
            paths = sDeletedMusicFiles.toArray(new String[sDeletedMusicFiles.size()]);
            sDeletedMusicFiles.clear();
        }
        log.d("Refresh MediaStore for " + paths.length + " deleted files");
        // With null mime types and no callback, the scan runs in the background and nothing
        // reports when it ends.
        MediaScannerConnection.scanFile(context.getApplicationContext(), paths, null, null);
    }
}
