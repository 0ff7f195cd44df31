/*
 * Persists widget ids in a private SharedPreferences file under consecutive keys widget_id_0,
 * widget_id_1 and so on. The count is found by probing keys from 0 until one is missing, so the
 * keys have to stay contiguous. Adding merges the new ids with the stored ones in a TreeSet, which
 * sorts and removes duplicates. Removing filters the stored list. Both then rewrite the whole list
 * through saveWidgetIds.
 */
package jp.co.cytenex.traxcore.widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jp.co.cytenex.traxcore.Logger;

/**
 * ウィジットの情報を管理します.
 * 
 */
public class PlayerWidgetModel {
    private static final String PREF_FILE = "jp.co.cytenex.traxcore.widget.PlayerWidgetProviderFull";
    private static final String WIDGET_ID = "widget_id_";

    public final Logger log = new Logger(PlayerWidgetModel.class.getSimpleName(), true);
    private final SharedPreferences mPrefs;

    /**
     * コンストラクタ.
     * 
     * @param context コンテキスト
     */
    public PlayerWidgetModel(Context context) {
        mPrefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * 保存しているWidgetのIdから現在設置されているWidget数を検索します.
     * 
     * @return Widget数
     */
    private int getWidgetCount() {
        // Probes upward, e.g. keys 0, 1 and 2 present gives 3, so any gap would hide every id
        // after it.
        int i = 0;
        while (mPrefs.contains(WIDGET_ID + i)) {
            i++;
        }
        return i;
    }

    /**
     * WidgetのIdを追加します.
     * 
     * @param widgetIds 追加するWidgetIdの配列
     */
    public void addWidgetIds(int[] widgetIds) {
        final int[] currentWidgetIds = getWidgetIds();
        // use SortedSet for automatic ordering and uniqueness
        final Set<Integer> list = new TreeSet<Integer>();
        if (currentWidgetIds != null) {
            for (int id : currentWidgetIds) {
                list.add(id);
            }
        }
        // E.g. stored [5, 9] plus [7, 5] yields [5, 7, 9], which is saved as keys 0 to 2.
        for (int id : widgetIds) {
            if (!list.contains(id)) {
                list.add(id);
            }
        }

        final List<Integer> temp = new ArrayList<Integer>(list);
        final int[] ids = new int[temp.size()];
        for (int i = 0; i < temp.size(); i++) {
            ids[i] = temp.get(i);
        }

        saveWidgetIds(ids);
    }

    /**
     * 保存されているWidgetのIdの配列を取得します.<br>
     * Widgetが存在しない場合null
     * 
     * @return WidgetID配列
     */
    public int[] getWidgetIds() {
        log.d("Loading widget Ids");
        final int count = getWidgetCount();
        if (count < 1) {
            // Returns null rather than an empty array, which is why both addWidgetIds and
            // removeWidgetIds check for null.
            return null;
        }

        final int[] widgetIds = new int[count];
        for (int i = 0; i < count; i++) {
            widgetIds[i] = mPrefs.getInt(WIDGET_ID + i, 0);
        }

        return widgetIds;
    }

    /**
     * 指定のWidgetIdを削除します.
     * 
     * @param widgetIds 削除するWidgetIdの配列
     */
    public void removeWidgetIds(int[] widgetIds) {
        final int[] existing = getWidgetIds();
        if (existing == null) {
            return;
        }
        final List<Integer> list = new ArrayList<Integer>(existing.length);
        for (int id : existing) {
            list.add(id);
        }

        final List<Integer> param = new ArrayList<Integer>(widgetIds.length);
        for (int id : widgetIds) {
            param.add(id);
        }

        // removeAll drops every occurrence and keeps the order of the rest, e.g. [5, 7, 9] minus
        // [7] saves [5, 9].
        list.removeAll(param);
        final int[] ids = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ids[i] = list.get(i);
        }
        saveWidgetIds(ids);
    }

    /**
     * WidgetIdを保存します.
     * 
     * @param widgetIds WidgetIdの配列
     */
    public void saveWidgetIds(int[] widgetIds) {
        log.d("Storing widget ids");
        final SharedPreferences.Editor editor = mPrefs.edit();
        for (int i = 0; i < widgetIds.length; i++) {
            editor.putInt(WIDGET_ID + i, widgetIds[i]);
        }
        // On commit the Editor applies clear before the puts, whatever order they were called in,
        // so the file ends with exactly these keys; an empty array leaves it empty.
        editor.clear().commit();
    }

}
