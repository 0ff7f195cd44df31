package jp.co.cytenex.traxcore.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import jp.co.cytenex.traxcore.R;

/**
 * ListView whose rows can be reordered by dragging their grabber (the view with id grabber). While
 * a row is dragged a copy of it follows the finger; on release the DropListener gets the list
 * positions the row was taken from and dropped at, header views included. Without a DropListener
 * the list behaves like a plain ListView.
 */
public class TouchListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener mDropListener;

    /**
     * INVALID_POSITION while no drag is running. onTouchEvent uses this to hand events to the
     * ListView.
     */
    private int mDragFrom = INVALID_POSITION;
    private Bitmap mDragBitmap;
    private int mDragY;
    // Distance from the top of the dragged row to the finger, so the copy does not jump.
    private int mDragOffset;
    private final Paint mDragPaint = new Paint();

    public TouchListView(Context context) {
        super(context);
    }

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking ACTION_DOWN here keeps the ListView from starting a scroll or a click on the
        // grabber; the rest of the gesture then goes to onTouchEvent.
        if (mDropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragFrom == INVALID_POSITION) {
            if (mDropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
                return true;
            }
            return super.onTouchEvent(ev);
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                mDragY = (int) ev.getY();
                scrollNearEdges(mDragY);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                final int from = mDragFrom;
                // The drop position is read before stopDrag resets mDragFrom. Both from and to are
                // list positions, header views counted.
                final int to = getDropPosition((int) ev.getY());
                stopDrag();
                // A drop with no visible rows is ignored, but from == to is still reported.
                if (mDropListener != null && to != INVALID_POSITION) {
                    mDropListener.drop(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
        }
        // Every event of a drag is consumed, so the ListView neither scrolls nor clicks under it.
        return true;
    }

    /**
     * Starts a drag when the touch is on the grabber of a row; returns whether it did.
     */
    private boolean startDrag(int x, int y) {
        final int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return false;
        }
        // pointToPosition returns a list position, while children are indexed from the first
        // visible one.
        final View row = getChildAt(position - getFirstVisiblePosition());
        final View grabber = row.findViewById(R.id.grabber);
        if (grabber == null || grabber.getVisibility() != View.VISIBLE) {
            return false;
        }
        final Rect hit = new Rect();
        grabber.getHitRect(hit);
        // The grabber's rect is relative to its parent; the row's own offset is added.
        View parent = (View) grabber.getParent();
        while (parent != row && parent != null) {
            hit.offset(parent.getLeft(), parent.getTop());
            parent = (View) parent.getParent();
        }
        // The rect is in row coordinates, so the touch point is shifted by the row's offset in the
        // list before comparing.
        if (!hit.contains(x - row.getLeft(), y - row.getTop())) {
            return false;
        }

        // A snapshot of the row as it looks now. It is drawn over the list until stopDrag recycles
        // it.
        mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(mDragBitmap));
        // An alpha of 160 out of 255 draws the copy about 63% opaque.
        mDragPaint.setAlpha(160);
        mDragFrom = position;
        mDragY = y;
        // For example, a finger at 130 on a row whose top is 100 gives an offset of 30, so the
        // copy is drawn at mDragY - 30.
        mDragOffset = y - row.getTop();
        invalidate();
        return true;
    }

    private void stopDrag() {
        mDragFrom = INVALID_POSITION;
        if (mDragBitmap != null) {
            mDragBitmap.recycle();
            mDragBitmap = null;
        }
        invalidate();
    }

    /**
     * The row under the finger; above the first row or below the last one the nearest row is
     * used.
     */
    private int getDropPosition(int y) {
        // x is 0, so only the vertical position decides the row.
        int position = pointToPosition(0, y);
        if (position == INVALID_POSITION && getChildCount() > 0) {
            // Above the first child snaps to the first visible position, and anything else snaps
            // to the last. With no children the result stays INVALID_POSITION.
            position = y < getChildAt(0).getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        return position;
    }

    private void scrollNearEdges(int y) {
        // The top and bottom sixths of the list scroll it, each move by a quarter of that band.
        // For example, a height of 600 gives a 100 px band and a 25 px scroll per move.
        final int edge = getHeight() / 6;
        if (y < edge) {
            smoothScrollBy(-edge / 4, 0);
        } else if (y > getHeight() - edge) {
            smoothScrollBy(edge / 4, 0);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) {
            // Drawn after the children so the copy lies on top. x is fixed at 0, so the copy moves
            // only vertically.
            canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffset, mDragPaint);
        }
    }
}
