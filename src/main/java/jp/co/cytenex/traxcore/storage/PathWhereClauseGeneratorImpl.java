/*
 * Accumulates OR-joined, case-insensitive LIKE conditions on the _data column along with matching
 * arguments, and merges both into a caller's selection through Provider.
 */
package jp.co.cytenex.traxcore.storage;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.db.provider.Provider;

public class PathWhereClauseGeneratorImpl implements PathWhereClauseGenerator {

    private final StringBuilder mWhere = new StringBuilder();
    private final List<String> mWhereArgs = new ArrayList<String>();

    protected void addOrPath(String where) {
        // Two calls yield "lower(_data) LIKE lower(?) OR lower(_data) LIKE lower(?)", with both
        // paths as arguments in call order.
        if (mWhere.length() > 0)
            mWhere.append(" OR ");
        mWhere.append("lower(_data) LIKE lower(?)");
        mWhereArgs.add(where);
    }

    @Override
    public String appendWhere(String where) {
        return Provider.appendWhere(where, mWhere.toString());
    }

    @Override
    public String[] appendWhereArgs(String[] whereArgs) {
        return Provider.addArgs(whereArgs, mWhereArgs);
    }

}
