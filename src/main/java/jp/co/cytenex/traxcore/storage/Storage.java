package jp.co.cytenex.traxcore.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.cytenex.traxcore.Logger;

/**
 * One mounted storage volume. The list of volumes is read from StorageManager once and kept until
 * refreshStorages is called (on mount and unmount); the main storage is the primary shared
 * volume.
 */
public class Storage {

    private static final Logger log = new Logger(Storage.class.getSimpleName(), true);

    /**
     * Folder below the storage root that holds the database copy and the generated thumbnails.
     */
    private static final String DATABASE_DIR = "/MediaMonkey/files";

    /**
     * Id of the primary volume, which has no UUID. getGuid is derived from it, so changing this
     * value changes that volume's GUID.
     */
    private static final String PRIMARY_ID = "primary";

    /**
     * Null until the first read. refreshStorages replaces the whole list rather than changing it
     * in place, and it is used only under the class lock.
     */
    private static List<Storage> sStorages;

    private final String mRootDir;
    private final String mId;
    private final boolean mPrimary;

    private Storage(File rootDir, StorageVolume volume, boolean primary) {
        mRootDir = rootDir.getAbsolutePath();
        mPrimary = primary;
        // The volume UUID (e.g. "1234-ABCD") names a removable volume; the primary volume has none.
        String uuid = volume == null ? null : volume.getUuid();
        if (uuid != null) {
            mId = uuid;
        } else if (primary) {
            mId = PRIMARY_ID;
        } else {
            // A non-primary volume without a UUID is named by its root folder name.
            mId = rootDir.getName();
        }
    }

    /**
     * True while the primary shared storage is mounted for reading and writing.
     */
    public static boolean isMainStorageAvailable(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The primary storage, or the first mounted one when there is no primary; null when none is
     * mounted.
     */
    public static Storage getMainStorage(Context context) {
        Storage storage = findMainStorage(getAllStorages(context));
        // Without this, a list read while nothing was mounted would keep returning null.
        if (storage == null && isMainStorageAvailable(context)) {
            // Mounted since the list was read.
            refreshStorages(context);
            storage = findMainStorage(getAllStorages(context));
        }
        return storage;
    }

    /**
     * The primary shared storage, or null when it is not mounted.
     */
    public static Storage getMainExternalStorage(Context context) {
        Storage storage = getMainStorage(context);
        // Also null when the main storage is only the first non-primary one.
        return (storage != null && storage.mPrimary) ? storage : null;
    }

    /**
     * The first mounted storage other than the primary one (an SD card or USB drive), or null.
     */
    public static Storage getSubExternelStorage(Context context) {
        for (Storage storage : getAllStorages(context)) {
            if (!storage.mPrimary) {
                return storage;
            }
        }
        return null;
    }

    public static synchronized List<Storage> getAllStorages(Context context) {
        if (sStorages == null) {
            sStorages = loadStorages(context);
        }
        // Returns a copy, so callers cannot change the cache and a later refresh leaves lists
        // already handed out unchanged.
        return new ArrayList<Storage>(sStorages);
    }

    public static synchronized void refreshStorages(Context context) {
        sStorages = loadStorages(context);
        log.d("Storages refreshed: " + sStorages);
    }

    private static Storage findMainStorage(List<Storage> storages) {
        for (Storage storage : storages) {
            if (storage.mPrimary) {
                return storage;
            }
        }
        // When no volume is primary, the first in the list is used; an empty list gives null.
        return storages.isEmpty() ? null : storages.get(0);
    }

    private static List<Storage> loadStorages(Context context) {
        List<Storage> storages = new ArrayList<Storage>();
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        if (storageManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                File directory = volume.getDirectory();
                // Volumes that are not mounted, or that have no folder, are left out.
                if (directory == null || !Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                    continue;
                }
                addStorage(storages, new Storage(directory, volume, volume.isPrimary()));
            }
        } else if (storageManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Before R a volume does not tell its folder, so the volumes are found through the
            // app's own folder on each of them.
            File[] appDirs = context.getExternalFilesDirs(null);
            // An entry is null when its volume is unavailable. getRootOfAppDir returns null for
            // it, so it is skipped.
            for (File appDir : appDirs) {
                File rootDir = getRootOfAppDir(appDir);
                if (rootDir == null) {
                    continue;
                }
                StorageVolume volume = storageManager.getStorageVolume(rootDir);
                if (volume == null || !Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                    continue;
                }
                addStorage(storages, new Storage(rootDir, volume, volume.isPrimary()));
            }
        }

        // Without a volume list the primary storage still comes from Environment.
        if (findMainStorage(storages) == null
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // No volume is given, so this storage's id becomes "primary".
            addStorage(storages, new Storage(Environment.getExternalStorageDirectory(), null, true));
        }
        return storages;
    }

    private static void addStorage(List<Storage> storages, Storage storage) {
        for (Storage known : storages) {
            // The same volume reached two ways is listed once, and the first entry added is kept.
            if (known.mRootDir.equals(storage.mRootDir)) {
                return;
            }
        }
        // The primary storage goes first.
        if (storage.mPrimary) {
            // Keeps the primary at index 0 whatever order the volumes come in.
            storages.add(0, storage);
        } else {
            storages.add(storage);
        }
    }

    /**
     * "/storage/1234-ABCD/Android/data/<package>/files" gives "/storage/1234-ABCD".
     */
    private static File getRootOfAppDir(File appDir) {
        if (appDir == null) {
            return null;
        }
        String path = appDir.getAbsolutePath();
        int index = path.indexOf("/Android/data/");
        // An index of -1 means this is not an app folder, and 0 would leave an empty root; both
        // give null.
        if (index <= 0) {
            return null;
        }
        return new File(path.substring(0, index));
    }

    public String getRootDir() {
        return mRootDir;
    }

    /**
     * The root folder and, when it differs, the path it resolves to (e.g. "/sdcard" and
     * "/storage/emulated/0").
     */
    public List<String> getAllRootDirs() {
        List<String> rootDirs = new ArrayList<String>();
        rootDirs.add(mRootDir);
        try {
            String canonical = new File(mRootDir).getCanonicalPath();
            if (!canonical.equals(mRootDir)) {
                rootDirs.add(canonical);
            }
        } catch (IOException e) {
            // On failure only the root itself is returned.
            log.e(e.getMessage());
        }
        return rootDirs;
    }

    /**
     * The same value for the same volume every time, in GUID form.
     */
    public String getGuid() {
        // A name-based (version 3) UUID of the id's bytes. For example, "1234-ABCD" always gives
        // the same GUID.
        return UUID.nameUUIDFromBytes(mId.getBytes()).toString();
    }

    /**
     * The folder that holds this storage's copy of mmstore.db.
     */
    public String getDatabaseDir() {
        // For example, the root "/storage/1234-ABCD" gives that root followed by DATABASE_DIR.
        return mRootDir + DATABASE_DIR;
    }

    /**
     * The volume UUID, or "primary" for the primary volume.
     */
    public String getId() {
        return mId;
    }

    @Override
    public String toString() {
        return mId + ":" + mRootDir;
    }
}
