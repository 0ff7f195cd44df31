/*
 * Unchecked exception holding only a message, so raising sites need no throws clause.
 */
package jp.co.cytenex.traxcore.db.exceptions;

public class TrackListLoadingCancelException extends RuntimeException {

    private static final long serialVersionUID = -4289620163142508993L;

    public TrackListLoadingCancelException(String msg) {
        super(msg);
    }

}
