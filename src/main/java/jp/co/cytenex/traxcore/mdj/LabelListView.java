/*
 * A ListView that always wraps the adapter it is given in a LabelListAdapter and hides the
 * inserted label rows from callers. Positions passed in (selection, scrolling, checking) go from
 * child index to list position through getRealPos. Positions passed out (clicks, selection,
 * visible range, checked items) go back through getChildPos. Click, long-click and select
 * listeners are wrapped so they get child positions and are not called for labels. When ListView
 * has put a HeaderViewListAdapter around the wrapper, both conversions assume exactly one header
 * row.
 */
package jp.co.cytenex.traxcore.mdj;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class LabelListView extends ListView {



    /**
     * Forwards clicks with the position rewritten to a child index; clicks on labels, and clicks
     * when the listener is null, are dropped.
     */
    private class TranslatingOnItemClickListener implements OnItemClickListener {


        private final OnItemClickListener listener;


        TranslatingOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }



        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final int realPos = getChildPos(position);
            if (realPos != -1 && listener != null) {
                listener.onItemClick(parent, view, realPos, id);
            }
        }
    }


    private class TranslatingOnItemLongClickListener implements OnItemLongClickListener {


        private final OnItemLongClickListener listener;


        TranslatingOnItemLongClickListener(OnItemLongClickListener listener) {
            this.listener = listener;
        }



        /**
         * A long click on a label returns false, so it counts as unhandled.
         */
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final int realPos = getChildPos(position);
            if (realPos != -1) {
                return listener.onItemLongClick(parent,view,realPos,id);
            }
            return false;
        }
    }


    private class TranslatingOnItemSelectedListener implements OnItemSelectedListener {

        private final OnItemSelectedListener listener;


        TranslatingOnItemSelectedListener(OnItemSelectedListener listener) {
            this.listener = listener;
        }



        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            final int realPos = getChildPos(position);
            if (realPos != -1) {
                listener.onItemSelected(parent, view, realPos, id);
            }
        }


        /**
         * Passed through unchanged, since it carries no position.
         */
        public void onNothingSelected(AdapterView<?> parent) {
            listener.onNothingSelected(parent);
        }


    }

   	public LabelListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LabelListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LabelListView(Context context) {
		super(context);
	}

    /**
     * Removes one row for a header when the adapter is wrapped, then asks the LabelListAdapter; -1
     * means a label. The casts rely on setAdapter having installed the wrapper.
     */
    private int getChildPos(int listPos) {
        ListAdapter theAdapter;
        if (super.getAdapter() instanceof HeaderViewListAdapter) {
            listPos--;
            theAdapter = ((HeaderViewListAdapter) super.getAdapter())
                    .getWrappedAdapter();
        } else {
            theAdapter = super.getAdapter();
        }

        return ((LabelListAdapter) theAdapter).getChildPosition(listPos);
    }

    /**
     * Opposite direction: child index to list position, adding the header row back.
     */
    private int getRealPos(int listPos) {
        if (super.getAdapter() instanceof HeaderViewListAdapter) {
            return 1
                    + ((LabelListAdapter) ((HeaderViewListAdapter) super
                    .getAdapter()).getWrappedAdapter())
                    .getRealPosition(listPos);
        }
        return ((LabelListAdapter) super.getAdapter())
                .getRealPosition(listPos);
    }

    @Override
    public SparseBooleanArray getCheckedItemPositions() {
        SparseBooleanArray ret = super.getCheckedItemPositions();
        if (ret == null) {
            return null;
        }
        // Keys are rewritten to child indices, so a checked label row would land under key -1.
        SparseBooleanArray practice = new SparseBooleanArray(ret.size());
        for (int i = 0; i < ret.size(); i++) {
            int realPos = ret.keyAt(i);
            boolean checked = ret.valueAt(i);
            final int listPos = getChildPos(realPos);
            practice.put(listPos, checked);
        }
        return practice;
    }

    @Override
    public int getFirstVisiblePosition() {
        // Returns -1 when the first visible row is a label.
        final int firstVis = super.getFirstVisiblePosition();
        return getChildPos(firstVis);

    }

    @Override
    public int getLastVisiblePosition() {
        final int lastVis = super.getLastVisiblePosition();
        return getChildPos(lastVis);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        ListAdapter oldAdapter = super.getAdapter();
        // Only an adapter that is itself a LabelListAdapter is detached from its child here.
        if (oldAdapter != null
                && super.getAdapter() instanceof LabelListAdapter) {
            ((LabelListAdapter) oldAdapter).unregisterDatasetObserver();
        }
        // Wrapping happens every time, so super.getAdapter() returns the wrapper (or a header
        // adapter around it), never the adapter passed in.
        super.setAdapter(new LabelListAdapter(this.getContext(), adapter));
    }

    @Override
    public void setItemChecked(int listPos, boolean checked) {
        final int position = getRealPos(listPos);
        super.setItemChecked(position, checked);
    }

    /**
     * Takes a raw list position, labels included, with no translation.
     */
    public void setItemCheckedOfRealListView(int listPos, boolean checked) {
        super.setItemChecked(listPos, checked);
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        // Null and already-wrapped listeners are passed straight through, so a listener is never
        // wrapped twice.
        if (listener == null
                || listener instanceof TranslatingOnItemClickListener) {
            super.setOnItemClickListener(listener);
        } else if (listener != getOnItemClickListener()) {
            super.setOnItemClickListener(new TranslatingOnItemClickListener(
                    listener));
        }
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        if (listener == null
                || listener instanceof TranslatingOnItemLongClickListener) {
            super.setOnItemLongClickListener(listener);
        } else if (listener != getOnItemLongClickListener()) {
            super.setOnItemLongClickListener(new TranslatingOnItemLongClickListener(
                    listener));
        }
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        if (listener == null
                || listener instanceof TranslatingOnItemSelectedListener) {
            super.setOnItemSelectedListener(listener);
        } else if (listener != getOnItemSelectedListener()) {
            super.setOnItemSelectedListener(new TranslatingOnItemSelectedListener(
                    listener));
        }
    }

    @Override
    public void setSelection(int position) {
        // Callers pass a child index; it becomes a list position that counts the labels.
        final int realPos = getRealPos(position);
        super.setSelection(realPos);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        final int real = getRealPos(position);
        super.smoothScrollToPosition(real);
    }
}
