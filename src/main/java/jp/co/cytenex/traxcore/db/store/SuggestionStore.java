package jp.co.cytenex.traxcore.db.store;

import android.app.SearchManager;
import android.net.Uri;

public class SuggestionStore implements SuggestionColumns {

    public static final String SEARCH_URI_STRING = "content://pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*";
    public static final Uri SEARCH_URI = Uri.parse(SEARCH_URI_STRING);

    public static final String FINAL_SEARCH_PATH = "audio/search_final";
    public static final String FINAL_SEARCH_URI_STRING = "content://pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider/" + FINAL_SEARCH_PATH;
    /**
     * Built from the same authority prefix as SEARCH_URI_STRING but on the fixed final-search
     * path, with no wildcard segment.
     */
    public static final Uri FINAL_SEARCH_URI = Uri.parse(FINAL_SEARCH_URI_STRING);

    /**
     * The columns we want to be returned in the cursor for suggestions.
     */
    public static final String[] SUGGESTION_PROJECTION = new String[]{
            _ID, //important for android
            SUGGEST_COLUMN_TEXT_1,
            SUGGEST_COLUMN_TEXT_2,
    };
}
