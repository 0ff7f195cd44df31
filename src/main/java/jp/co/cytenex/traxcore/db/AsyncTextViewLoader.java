/*
 * Text variant of AsyncLoader keyed by Long: assign sets the loaded string on a TextView, and the
 * default shows no text until the load finishes.
 */
package jp.co.cytenex.traxcore.db;

import android.widget.TextView;

public abstract class AsyncTextViewLoader extends AsyncLoader<TextView, Long, String> {

    public AsyncTextViewLoader(int cacheSize) {
        super(cacheSize);
    }

    @Override
    protected void assign(TextView view, String value) {
        view.setText(value);
    }

    @Override
    protected void assignDefault(TextView view) {
        view.setText("");
    }
}
