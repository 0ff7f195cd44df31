package jp.co.cytenex.traxcore.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Looks views up by id, in the activity or under a given root view, and sets them up. A missing
 * view is not an error: the methods then return null and no action runs.
 */
public class ViewInitHelper {

    public interface OnInitAction<T extends View> {
        void init(T view);
    }

    public static <T extends View> T init(Activity activity, int id, OnInitAction<T> action) {
        return init(activity, null, id, action);
    }

    /**
     * Finds the view under root, or in the activity when root is null, and runs the action on it
     * when found.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T init(Activity activity, View root, int id, OnInitAction<T> action) {
        // The cast is unchecked: a view of another type fails with ClassCastException where the
        // caller uses the result, not here.
        final T view = (T) (root != null ? root.findViewById(id) : activity.findViewById(id));
        if (view != null && action != null) {
            action.init(view);
        }
        return view;
    }

    public static <T extends View> T init(Activity activity, int id, Class<T> viewClass) {
        return init(activity, null, id, viewClass);
    }

    public static <T extends View> T init(Activity activity, View root, int id, Class<T> viewClass) {
        // viewClass only fixes T for the caller; the view's type is not checked against it.
        return init(activity, root, id, (OnInitAction<T>) null);
    }

    public static View initOnClick(Activity activity, int id, View.OnClickListener listener) {
        return initOnClick(activity, null, id, listener);
    }

    public static View initOnClick(Activity activity, View root, int id, final View.OnClickListener listener) {
        return init(activity, root, id, new OnInitAction<View>() {
            @Override
            public void init(View view) {
                // Runs only when the view was found.
                view.setOnClickListener(listener);
            }
        });
    }

    public static View initOnClicks(Activity activity, int id, final View.OnClickListener listener,
            final View.OnLongClickListener longClickListener) {
        // Searches the whole activity and leaves the view's focusability as it is.
        return init(activity, id, new OnInitAction<View>() {
            @Override
            public void init(View view) {
                view.setOnClickListener(listener);
                view.setOnLongClickListener(longClickListener);
            }
        });
    }

    /**
     * Same under a root view; focusable false keeps the view from taking the focus (buttons of a
     * bar that is not a focus target).
     */
    public static View initOnClicks(Activity activity, View root, int id, final View.OnClickListener listener,
            final View.OnLongClickListener longClickListener, final boolean focusable) {
        return init(activity, root, id, new OnInitAction<View>() {
            @Override
            public void init(View view) {
                view.setOnClickListener(listener);
                view.setOnLongClickListener(longClickListener);
                // Applied on every call, so focusable true also makes a view focusable that was
                // not before.
                view.setFocusable(focusable);
            }
        });
    }

    public static View.OnLongClickListener getLongClickToastDisplayer(Context context, int labelResId) {
        // The label is resolved once, when the listener is made; getText keeps any styling spans.
        return getLongClickToastDisplayer(context, context.getText(labelResId));
    }

    /**
     * A long press shows the label as a short toast and is consumed.
     */
    public static View.OnLongClickListener getLongClickToastDisplayer(final Context context, final CharSequence label) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(context, label, Toast.LENGTH_SHORT).show();
                // True consumes the long press, so no click follows it.
                return true;
            }
        };
    }
}
