/*
 * Contract for adding a path condition to a selection string and its argument array.
 */
package jp.co.cytenex.traxcore.storage;

public interface PathWhereClauseGenerator {

    public String appendWhere(String where);

    public String[] appendWhereArgs(String[] whereArgs);
}
