package jp.co.cytenex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import jp.co.cytenex.traxcore.R;

/**
 * Row of page dots. Each dot is drawn as a square whose side equals the view height, and the
 * current page uses its own drawable.
 */
public class PageIndicator extends View {
    private Drawable mCurrentDrawable;
    private Drawable mPageDrawable;
    private int      mPageCount;
    private int      mPage;
    private float    mSpacingRatio;
    private int      mSpacing;

    public PageIndicator(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PageIndicator, 0, 0);
        try {
            mCurrentDrawable = a.getDrawable(R.styleable.PageIndicator_currentDrawable);
            mPageDrawable    = a.getDrawable(R.styleable.PageIndicator_pageDrawable);
            mPageCount       = a.getInteger(R.styleable.PageIndicator_pageCount, 0);
            mPage            = a.getInteger(R.styleable.PageIndicator_page, 0);
            mSpacingRatio    = a.getFloat(R.styleable.PageIndicator_spacingRatio, 1.0f);
        } finally {
            a.recycle();
        }

        // Make sure we have a drawable.
        if (mCurrentDrawable == null) {
            mCurrentDrawable = context.getResources().getDrawable(R.drawable.page_indicator_current);
        }
        if (mPageDrawable == null) {
            mPageDrawable = context.getResources().getDrawable(R.drawable.page_indicator_page);
        }
    }

    /**
     * Returns the page that is selected by default, or set with
     * {@link #setPage(int)}
     */
    public int getPage() {
        return mPage;
    }

    /**
     * Returns the number of pages that are represented by this view.
     */
    public int getPageCount() {
        return mPageCount;
    }

    /**
     * @see android.view.View#getSuggestedMinimumHeight()
     */
    @Override
    protected int getSuggestedMinimumHeight() {
        return Math.max(super.getSuggestedMinimumHeight(),
                Math.max(mCurrentDrawable.getMinimumHeight(), mPageDrawable.getMinimumHeight()));
    }

    /**
     * @see android.view.View#getSuggestedMinimumWidth()
     */
    @Override
    protected int getSuggestedMinimumWidth() {
        return Math.max(super.getSuggestedMinimumWidth(),
                Math.max(mCurrentDrawable.getMinimumWidth(), mPageDrawable.getMinimumWidth()) * mPageCount);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
    	// Dots are squared to the height, so their intrinsic widths are ignored when drawing.
    	final int height = getHeight();
        int leftX = 0;
        // Draw all the children
        for (int i = 0; i < mPageCount; i++) {
            // Only the dot whose index equals mPage is highlighted; a page outside 0..mPageCount-1
            // highlights none.
            final Drawable d = (i == mPage) ? mCurrentDrawable : mPageDrawable;
            d.setBounds(leftX, 0, leftX + height, height);
            d.draw(canvas);
            // mSpacing is only set in onSizeChanged; before that, or with a single page, it stays
            // 0 and dots overlap.
            leftX += mSpacing;
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int width;
        int height;

        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            // We were told exactly how wide we should be.
            width = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            // The larger of the two intrinsic widths is used as the unit for one dot.
            int desiredHeight = Math.max(mCurrentDrawable.getIntrinsicWidth(), mPageDrawable.getIntrinsicWidth());
            // Width is count*(ratio+1)-1 units. For example, a 10px dot, 3 pages and ratio 1 give
            // 10*(3*2-1) = 50px.
            width = mPageCount > 0 ? (int)(desiredHeight * (mPageCount * (mSpacingRatio + 1.0f) - 1.0f)) : 0;
            // See if the require width exceeds the maximum allowed width.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
            }
        }

        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            // We were told exactly how high we should be.
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            height = Math.max(mCurrentDrawable.getIntrinsicHeight(), mPageDrawable.getIntrinsicHeight());
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
        }

        // Flag sizes below the suggested minimum
        if (width < getSuggestedMinimumWidth()) {
            width |= MEASURED_STATE_TOO_SMALL;
        }

        if (height < getSuggestedMinimumHeight()) {
            height |= MEASURED_STATE_TOO_SMALL;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // Calculate pitch
        if (mPageCount > 1) {
            // Spreads the dots so the first starts at 0 and the last ends at w. For example, w 50,
            // h 10 and 3 pages give (50-10)/2 = 20px per dot.
            mSpacing = (w - h) / (mPageCount - 1);
        }
    }

    /**
     * Sets the resource ID for the drawable resource that indicates the
     * current page.
     *
     * @param drawable The resource drawable ID.
     */
    public void setCurrentDrawable(final int drawable) {
        setCurrentDrawable(getContext().getResources().getDrawable(drawable));
    }

    /**
     * Sets the drawable for the indicator that indicates the current page
     *
     * @param drawable The current page indicator drawable
     */
    public void setCurrentDrawable(final Drawable drawable) {
        mCurrentDrawable = drawable;
        // A new drawable can change the measured size, so layout is requested rather than just a
        // redraw.
        requestLayout();
    }

    /**
     * Sets the page to be displayed.
     *
     * @param page Page number
     */
    public void setPage(final int page) {
        mPage = page;
        // Only a redraw is needed, since the size does not depend on the page.
        invalidate();
    }

    /**
     * Sets the number of pages to be represented by these dots.
     *
     * @param count Number of pages.
     */
    public void setPageCount(final int count) {
        mPageCount = count;
        // The count changes both the width and the spacing, so a full layout is needed.
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        requestLayout();
        invalidate();
    }

    /**
     * Sets the resource ID for the drawable resource to use as the page
     * indicators.
     *
     * @param drawable The resource drawable ID.
     */
    public void setPageDrawable(final int drawable) {
        setPageDrawable(getContext().getResources().getDrawable(drawable));
    }

    /**
     * Sets the drawable to use for displaying a page.
     *
     * @param drawable Drawable to use to show a page.
     */
    public void setPageDrawable(final Drawable drawable) {
        mPageDrawable = drawable;
        requestLayout();
    }
}
