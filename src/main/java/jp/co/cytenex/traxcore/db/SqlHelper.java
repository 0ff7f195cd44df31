/*
 * Builds SQL text fragments, WHERE conditions and SELECT statements, by string concatenation from
 * ItemSource and ItemType codes and from where strings supplied by callers. The in* and is*
 * methods put a fixed condition first and wrap an optional caller condition in parentheses, so an
 * OR inside it cannot escape the AND. selectInner builds the column list and table, and select
 * optionally appends a WHERE clause. toReal formats a Double as a SQL real literal.
 */
package jp.co.cytenex.traxcore.db;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import jp.co.cytenex.traxcore.db.store.MediaStore.ItemSource;
import jp.co.cytenex.traxcore.db.store.MediaStore.ItemType;

public class SqlHelper {

    public static String appendSource(ItemSource itemSource) {
        return "source=" + itemSource.get();
    }

    public static String appendSource(ItemSource itemSource, ItemType itemType) {
        return "source=" + itemSource.get() + " AND " + appendType(itemType);
    }

    public static String appendType(ItemType itemType) {
        return "type=" + itemType.get();
    }

    /**
     * A single type needs no separator; several types are joined with OR, e.g. MUSIC and PODCAST
     * give "type=<music> OR type=<podcast>". An empty array yields an empty string.
     */
    public static String appendTypes(ItemType... itemTypes) {
        if (itemTypes.length == 1)
            return appendType(itemTypes[0]);


        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < itemTypes.length; i++) {
            if (i > 0)
                sb.append(" OR ");
            sb.append(SqlHelper.appendType(itemTypes[i]));
        }
        return sb.toString();
    }

    /**
     * A null where yields the type condition alone; otherwise the result is "type=N AND (where)".
     */
    public static String inType(String where, ItemType itemType) {
        String retVal = "type=" + itemType.get();
        if (where == null)
            return retVal;
        return retVal + " AND (" + where + ")";
    }

    public static String inSource(String where, ItemSource itemSource) {
        String retVal = "source=" + itemSource.get();
        if (where == null)
            return retVal;
        return retVal + " AND (" + where + ")";
    }

    public static String inAudiobooks(String where) {
        return inType(where, ItemType.AUDIOBOOK);
    }

    public static String inMusic(String where) {
        return inType(where, ItemType.MUSIC);
    }

    /**
     * The OR group is wrapped in parentheses, so the AND applies to all three types and not only
     * to the last.
     */
    public static String inMusicPodcastsAudiobooks(String where) {
        String aux = SqlHelper.appendTypes(ItemType.MUSIC, ItemType.PODCAST, ItemType.AUDIOBOOK);
        if (where == null)
            return "(" + aux + ")";
        return "(" + aux + ") AND (" + where + ")";
    }

    public static String inPodcasts(String where) {
        return inType(where, ItemType.PODCAST);
    }

    public static String inVideo(String where) {
        return inType(where, ItemType.VIDEO);
    }

    public static String isAlbumOperation(String where) {
        if (where == null)
            return "item_type=='album_artist'";
        return "item_type=='album_artist' AND (" + where + ")";
    }

    /**
     * Both album_artist and playlist rows are excluded, which leaves the plain media items.
     */
    public static String isMediaOperation(String where) {
        if (where == null)
            return "item_type!='album_artist'" +
                    " AND item_type!='playlist'";
        return "item_type!='album_artist'" +
                " AND item_type!='playlist'"
                + " AND (" + where + ")";
    }

    public static String isPlaylistOperation(String where) {
        if (where == null)
            return "item_type=='playlist'";
        return "item_type=='playlist' AND (" + where + ")";
    }

    public static String select(String tableName, String[] columns, String where) {
        // The where text is appended as given, after the keyword WHERE.
        return selectInner(tableName, columns).append(" WHERE ").append(where).toString();
    }

    public static String select(String tableName, String[] columns) {
        return selectInner(tableName, columns).toString();
    }

    /**
     * Returns the buffer rather than a String, so select can append a WHERE clause; for example,
     * columns {"a","b"} on table "t" give "SELECT a, b FROM t".
     */
    public static StringBuffer selectInner(String tableName, String[] columns) {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT ");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(columns[i]);
        }
        return sb.append(" FROM ").append(tableName);
    }

    public static String toReal(Double d) {
        // A null Double becomes "0.0".
        if (d == null)
            return "0.0";

        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // The separator is forced to '.' whatever the device locale, because SQL needs a dot in
        // numeric literals.
        dfs.setDecimalSeparator('.');
        // The pattern keeps at least one digit on each side of the point and up to seven decimals,
        // e.g. 3 gives "3.0" and 1.23456789 gives "1.2345679".
        DecimalFormat myDecimalFormat = new DecimalFormat("#0.0######", dfs);
        return myDecimalFormat.format(d);
    }

}
