/*
 * Path where-clause generator built from a Storage, iterating over all of its root directories.
 */
package jp.co.cytenex.traxcore.storage;

public class AlternativePathGenerator extends PathWhereClauseGeneratorImpl {

    public AlternativePathGenerator(Storage storage) {
        super();

        for (String rootDir : storage.getAllRootDirs()) {

        }
    }

}
