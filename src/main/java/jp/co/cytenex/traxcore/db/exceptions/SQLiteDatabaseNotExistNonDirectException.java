/*
 * Message-only subtype of SQLiteDatabaseNotExistException, so any handler catching the parent also
 * catches this.
 */
package jp.co.cytenex.traxcore.db.exceptions;

public class SQLiteDatabaseNotExistNonDirectException extends SQLiteDatabaseNotExistException {

    private static final long serialVersionUID = 6760465925695231052L;

    public SQLiteDatabaseNotExistNonDirectException(String msg) {
        super(msg);
    }

}
