/*
 * Maps suggestion columns onto the SearchManager column names the Android search framework reads,
 * plus two extra columns, an alternative icon path and a mime type, under this app's own names.
 */
package jp.co.cytenex.traxcore.db.store;

import android.app.SearchManager;
import android.provider.BaseColumns;

/**
 * Extends BaseColumns so the _ID column that suggestion cursors carry is available alongside these
 * names.
 */
public interface SuggestionColumns extends BaseColumns {

    //TITLE
    String SUGGEST_COLUMN_TEXT_1 = SearchManager.SUGGEST_COLUMN_TEXT_1;

    //ARTISTS
    String SUGGEST_COLUMN_TEXT_2 = SearchManager.SUGGEST_COLUMN_TEXT_2;

    //ICON URI - INTEGER
    String SUGGEST_COLUMN_ICON_1 = SearchManager.SUGGEST_COLUMN_ICON_1;

    //Alternative icon path
    String SUGGEST_COLUMN_ALTERNATIVE_ICON_PATH = "alternative_icon_path";

    //ITEM_TYPE
    String SUGGEST_COLUMN_ITEM_TYPE = "item_type";

    //Mime Type
    String SUGGEST_COLUMN_MIME_TYPE = "mime_type";

    //ID
    static final String SUGGEST_COLUMN_INTENT_DATA = SearchManager.SUGGEST_COLUMN_INTENT_DATA;
}
