/*
 * A list preference whose dialog shows each entry in its own text colour, taken from an
 * integer-array resource named by the "entryColors" XML attribute. Tapping an entry records its
 * index, reports a positive click and dismisses the dialog. onDialogClosed then stores the
 * matching entry value if the change listener accepts it.
 */
package jp.co.cytenex.traxcore.mdj;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.co.cytenex.backport.app.ThemableAlertDialog;
import jp.co.cytenex.backport.preference.ThemableListPreference;

public class ColorListPreference extends ThemableListPreference {
    private final int colorsRes;

    public ColorListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The attribute is read with no namespace and falls back to 0 when absent.
        colorsRes = attrs.getAttributeResourceValue(null, "entryColors", 0);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Stores the value through callChangeListener, so a listener returning false vetoes the
        // change.
        if (positiveResult && clickedIndex >= 0) {
            String value = getEntryValues()[clickedIndex].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    /**
     * Index of the last tapped entry. It starts at 0 and is only changed by taps.
     */
    private int clickedIndex;

    @Override
    protected void onPrepareDialogBuilder(ThemableAlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        int[] colors = builder.getContext().getResources().getIntArray(colorsRes);
        ColorListAdapter adapter = new ColorListAdapter(builder.getContext(), getEntries(), colors);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clickedIndex = which;
                // Passes a positive-button click to the preference, as its dialog would for an OK
                // press, then closes the dialog.
                ColorListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        };

        // Pre-checks the entry for the current value.
        builder.setSingleChoiceItems(adapter, findIndexOfValue(getValue()), listener);
    }

    class ColorListAdapter extends ArrayAdapter<String> {
        private final int[] colors;

        public ColorListAdapter(Context context, CharSequence[] values, int[] colors) {
            super(context, android.R.layout.simple_list_item_single_choice);

            this.colors = colors;

            for (CharSequence value : values) {
                add(value.toString());
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView)super.getView(position, convertView, parent);

            // Entries beyond the colour array keep the default text colour.
            if (position >= 0 && position < colors.length) {
                textView.setTextColor(colors[position]);
            }

            // Scrollbars of the list are turned off each time a row is built.
            parent.setScrollbarFadingEnabled(false);
            parent.setVerticalScrollBarEnabled(false);
            return textView;
        }
    };
}
