/*
 * Unchecked exception holding only a message, so callers need not declare it.
 */
package jp.co.cytenex.traxcore.db.exceptions;

public class SQLiteDatabaseNotExistException extends RuntimeException {

    private static final long serialVersionUID = 3314190621160665824L;

    public SQLiteDatabaseNotExistException(String msg) {
        super(msg);
    }

}
