/*
 * Keeps a list of item types and a matching list of labels, filled in the constructor from the
 * supported types, and binds the labels to a Spinner. init wraps the labels in an ArrayAdapter and
 * registers this object as the selection listener, so each pick stores the type at the same index.
 * disable, hide and setSelection use the spinner that init stores, so init must run before them.
 */
package jp.co.cytenex.traxcore.app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.db.store.MediaStore;

/**
 *
 *  カテゴリを指定が可能なSpinnerのヘルパークラス
 *
 *  TypeSpinnerHelper spinnerHelper = new TypeSpinnerHelper(context);
 *  spinnerHelper.init(view, R.id.xxx_category);
 *
 */
public class TypeSpinnerHelper implements AdapterView.OnItemSelectedListener {

    private final Context mContext;

    /**
     * labels and types are parallel lists: index i of each describes the same choice, and add is
     * the only method that grows them, always both together.
     */
    private final List<String> labels;
    private final List<MediaStore.ItemType> types;

    private Spinner mSpinner;
    /**
     * Last chosen type; null until a selection event or a setChoosedType call.
     */
    private MediaStore.ItemType mChoosedType;


    public TypeSpinnerHelper(Context context) {
        mContext = context;

        types = new ArrayList<MediaStore.ItemType>();
        labels = new ArrayList<String>();

        // 有効な選択肢を追加
        MediaStore.ItemType[] supportedTypes = MediaStore.ItemType.supportValues();
        for (int i = 0; i < supportedTypes.length; i++) {
            MediaStore.ItemType type = supportedTypes[i];
            add(type, type.toLabel(context));
        }
    }

    /**
     *
     * @param type
     * @param title
     */
    public void add(MediaStore.ItemType type, String title) {
        types.add(type);
        labels.add(title);
    }

    public int getCount() {
        return labels.size();
    }

    public List<String> getLabels() {
        return labels;
    }

    /**
     * Returns -1 when the type was never added, and setSelection passes that value straight to the
     * spinner.
     */
    public int getPosition(MediaStore.ItemType type) {
        return types.indexOf(type);
    }

    public MediaStore.ItemType getType(int position) {
        return types.get(position);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
       // The spinner position indexes the labels list, and the same index in types gives the
       // matching type.
       mChoosedType = getType(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void setChoosedType(MediaStore.ItemType type) {
        mChoosedType = type;
    }

    public void disable() {
        mSpinner.setEnabled(false);
    }

    public void hide() {
        mSpinner.setVisibility(View.GONE);
    }

    public void setSelection(MediaStore.ItemType type) {
        mSpinner.setSelection(getPosition(type));
    }

    /**
     *
     * @param view
     * @param spinnerId
     */
    public void init(View view, int spinnerId) {
        // The adapter shows labels in list order, so spinner position i corresponds to types index
        // i.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_spinner_item,
                getLabels());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner = ((Spinner) view.findViewById(spinnerId));
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(this);
    }

    public MediaStore.ItemType getChoosedType() {
        return mChoosedType;
    }

}
