/*
 * Builds one LIKE condition per directory under the storage root, e.g. "Music" becomes rootDir +
 * "/Music%" after StorageUtils.repairPath; a null or empty set matches everything under the root.
 */
package jp.co.cytenex.traxcore.storage;

import java.util.Set;

public class DirectoriesWhereClauseGenerator extends PathWhereClauseGeneratorImpl {

    public DirectoriesWhereClauseGenerator(Storage storage,
            Set<String> directories) {
        super();

        if (directories != null && !directories.isEmpty()) {
            for (String path : directories) {
                path = storage.getRootDir() + "/" + path + "%";
                path = StorageUtils.repairPath(path);
                addOrPath(path);
            }
        }
        else {
            addOrPath(storage.getRootDir() + "%");
        }
    }
}
