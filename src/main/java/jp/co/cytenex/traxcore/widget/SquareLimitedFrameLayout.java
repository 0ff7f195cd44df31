/*
 * A FrameLayout that keeps its measured size from being taller, or wider, than it is long on the
 * other side, depending on a limitation value read from layout attributes. onMeasure caps one
 * measure spec to the other's size, keeping the mode, and then measures children against the
 * adjusted specs.
 */
package jp.co.cytenex.traxcore.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;

public class SquareLimitedFrameLayout extends FrameLayout {
	private final Logger log = new Logger(SquareLimitedFrameLayout.class.getSimpleName(), true);
	
	
	/**
	 * Only set from the limitation attribute. A value of 1 caps height to width; any other value,
	 * including the default 0, caps width to height.
	 */
	private int mLimitation;
	

	
	public SquareLimitedFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SquareLimitedFrameLayout(Context context) {
		super(context);
	}
	
	public SquareLimitedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareLimitedFrameLayout, defStyle, 0);
		// -1 marks the attribute as absent. Then mLimitation keeps 0, as it also does with the
		// single-argument constructor.
		int limitation = a.getInt(R.styleable.SquareLimitedFrameLayout_limitation, -1);
		if (limitation >= 0) {
			setLimitation(limitation);
		}
		a.recycle();
	}
	
	
	private void setLimitation(int limitation) {
		if (mLimitation != limitation) {
			mLimitation = limitation;
			requestLayout();
		}
	}
	
	public int getLimitation() {
		return mLimitation;
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int count = getChildCount();
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		
		// For example, with specs 600 wide and 1000 high and limitation 1, height becomes 600,
		// giving 600 by 600. With limitation 0, specs 1000 by 600 become 600 by 600.
		if (mLimitation == 1) {
			
			if (heightSize > widthSize) {
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.getMode(heightMeasureSpec));
			}
			
		} else {
			
			if (heightSize < widthSize) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.getMode(widthMeasureSpec));
			}
			
		}
		
		// The spec sizes are used whatever their mode, so the view takes the full offered size
		// rather than its children's size.
		setMeasuredDimension(
			MeasureSpec.getSize(widthMeasureSpec),
			MeasureSpec.getSize(heightMeasureSpec)
		);
		
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// Children get the capped specs, so they fit inside the limited size. Gone children
			// are skipped.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
		}
		
	}

}
