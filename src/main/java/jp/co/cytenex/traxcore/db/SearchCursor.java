/*
 * Presents an in-memory list of Suggestion objects to Android as a search-suggestion cursor with
 * eight fixed columns. AbstractCursor tracks the row position, and each getter reads the
 * Suggestion at getPosition() and chooses a field by column index. The constructor registers
 * SuggestionStore.SEARCH_URI as the notification URI, so change notifications on that URI reach
 * observers of this cursor. Columns with no mapping in a getter return 0 or null.
 */
package jp.co.cytenex.traxcore.db;

import android.content.ContentResolver;
import android.database.AbstractCursor;

import java.util.List;

import jp.co.cytenex.traxcore.db.domain.Suggestion;
import jp.co.cytenex.traxcore.db.store.SuggestionStore;

public class SearchCursor extends AbstractCursor {

    /**
     * Each index is the position of its name in culumnNames, e.g. index 4 is
     * "suggest_intent_data".
     */
    private final int INDEX_ID = 0;
    private final int INDEX_SUGGEST_COLUMN_TEXT_1 = 1;
    private final int INDEX_SUGGEST_COLUMN_TEXT_2 = 2;
    private final int INDEX_SUGGEST_COLUMN_ICON_1 = 3;
    private final int INDEX_SUGGEST_COLUMN_INTENT_DATA = 4;
    private final int INDEX_SUGGEST_COLUMN_ALTERNATIVE_ICON_PATH = 5;

    /**
     * Public, so callers can read the item type through getInt without a name lookup.
     */
    public static final int INDEX_ITEM_TYPE = 6;
    private final int INDEX_MIME_TYPE = 7;

    /**
     * The order must match the INDEX_ constants, since the getters map columns by position and not
     * by name.
     */
    String[] culumnNames = new String[]{"_id", "suggest_text_1", "suggest_text_2",
            "suggest_icon_1", "suggest_intent_data",
            "alternative_icon_path", "item_type",
            "mime_type"};


    String query = null;

    int position = 0;

    List<Suggestion> list = null;

    public SearchCursor(ContentResolver cr, List<Suggestion> items) {

        // The list is held by reference, so getCount and the getters see it as it is at the time
        // of each call.
        this.list = items;

        setNotificationUri(cr, SuggestionStore.SEARCH_URI);
    }


    @Override
    public String[] getColumnNames() {
        return culumnNames;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public double getDouble(int arg0) {
        return 0;
    }

    @Override
    public float getFloat(int arg0) {
        return 0;
    }

    /**
     * Only column 6 (item type) yields a value; every other column, and a suggestion with no item
     * type, returns 0.
     */
    @Override
    public int getInt(int column) {
        int retVal = 0;
        switch (column) {
            case INDEX_ITEM_TYPE:
                Suggestion s = list.get(getPosition());
                if (s.getItemType() != null)
                    retVal = s.getItemType().get();
                break;

            default:
                break;
        }
        return retVal;
    }

    /**
     * Only column 0 (_id) is mapped; any other column returns 0.
     */
    @Override
    public long getLong(int column) {
        long retVal = 0;
        switch (column) {

            case INDEX_ID:
                retVal = list.get(getPosition()).getId();
                break;
        }

        return retVal;
    }

    @Override
    public short getShort(int arg0) {
        return 0;
    }


    @Override
    public String getString(int column) {

        String retVal = null;

        // The row is fetched before the switch, so even an unmapped column reads the list at the
        // current position; unmapped columns then return null.
        Suggestion s = list.get(getPosition());

        switch (column) {
            case INDEX_SUGGEST_COLUMN_TEXT_1:
                retVal = s.getSuggestText1();
                break;
            case INDEX_SUGGEST_COLUMN_TEXT_2:
                retVal = s.getSuggestText2();
                break;
            case INDEX_SUGGEST_COLUMN_ICON_1:
                retVal = s.getSuggestIcon1();
                break;
            case INDEX_SUGGEST_COLUMN_INTENT_DATA:
                retVal = s.getIntentData();
                break;
            case INDEX_SUGGEST_COLUMN_ALTERNATIVE_ICON_PATH:
                retVal = s.getAlternativeIconPath();
                break;
            case INDEX_MIME_TYPE:
                retVal = s.getMimeType();
                break;
            default:
                break;
        }

        return retVal;
    }

    @Override
    public boolean isNull(int arg0) {
        // Always false, so a null that getString returns is not reported as null here.
        return false;
    }

}
