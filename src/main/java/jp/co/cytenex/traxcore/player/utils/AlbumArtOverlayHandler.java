/*
 * Slides a volume layout up and a seekbar layout down out of sight over album art, slides them
 * back, and hides them automatically after a delay. A click toggles them, and showing through a
 * click schedules a hide runnable on a Handler unless delayed hiding is turned off. The runnable
 * hides only if the volume layout is still visible and the canceled flag is unset, then clears
 * that flag, so showOnPause blocks just one pending hide. When a complete view is given, hiding
 * also dims or hides the system navigation and showing restores it.
 */
package jp.co.cytenex.traxcore.player.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.Utils;

/**
 * Controls overlaying of objects above album art for period
 */
public class AlbumArtOverlayHandler implements View.OnClickListener {

	/**
	 * Milliseconds from show or extendShowTime until the automatic hide.
	 */
	protected static final long OVERLAY_HIDING_DELAY = 2000;
	/**
	 * Milliseconds each slide animation lasts, for both showing and hiding.
	 */
	protected static final long OVERLAY_HIDING_TIME = 500;
	private final Logger log = new Logger(AlbumArtOverlayHandler.class.getSimpleName(), true);
	private final View mVolumeLayout;
	private final View mHidableSeekbarLayout;
	private final View mCompleteView;
	private final Context contex;
	private View mShuffleButton;
	private View mRepeatButtons;
	private View mDontRepeatButton;
	private View mRepeatCurrentButton;
	private View mRepeatAllButton;
	/**
	 * Set by showOnPause and reset by the next run of the hide runnable.
	 */
	private boolean canceled = false;
	private boolean hideDelayed = false;
	/**
	 * When false, showing through onClick schedules no automatic hide.
	 */
	private boolean mDelayHiding = true;
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so the hide runnable runs
	 * on that thread.
	 */
	private final Handler mHideHandler = new Handler();
	private final Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			log.d("HideRunnable");

			// Only the volume layout's visibility is checked; if a click has already hidden it,
			// nothing happens.
			if (mVolumeLayout.getVisibility() == View.VISIBLE && !isCanceled()) {
				// if hiding was not canceled
				hide();
			}

			// Reset even when the hide was skipped, so one cancel blocks only one run.
			setCanceled(false);
			log.d("HideRunnable exit");
		}
	};
	private int mLastSystemUiVis;

	/**
	 * {@link #AlbumArtOverlayHandler(Context, android.view.View, android.view.View, android.view.View, android.view.View, android.view.View, android.view.View, android.view.View, android.view.View)} without upper nessessary arguments
	 *
	 * @param mVolumeLayout
	 * @param mHidableSeekbarLayout
	 */
	public AlbumArtOverlayHandler(Context context, View mVolumeLayout, View mHidableSeekbarLayout) {
		this.mVolumeLayout = mVolumeLayout;
		this.mHidableSeekbarLayout = mHidableSeekbarLayout;
		// With no complete view, the system UI flags are never changed, and the button fields stay
		// null.
		this.mCompleteView = null;
		this.contex = context;
	}


	/**
	 * {@link #AlbumArtOverlayHandler(Context, android.view.View, android.view.View, android.view.View, android.view.View, android.view.View, android.view.View, android.view.View, android.view.View)} without upper nessessary arguments
	 *
	 * @param mVolumeLayout
	 * @param mHidableSeekbarLayout
	 * @param mCompleteView
	 */
	public AlbumArtOverlayHandler(Context context, View mVolumeLayout, View mHidableSeekbarLayout, View mCompleteView) {
		this.mVolumeLayout = mVolumeLayout;
		this.mHidableSeekbarLayout = mHidableSeekbarLayout;
		this.mCompleteView = mCompleteView;
		this.contex = context;
	}


	/**
	 * Constructor
	 *
	 * @param mHidableSeekbarLayout
	 * @param mCompleteView
	 */
	public AlbumArtOverlayHandler(Context context, View mVolumeLayout, View mHidableSeekbarLayout, View mCompleteView, View shuffleButton, View repeatButtons, View dontRepeatButton, View repeatCurrentButton, View repeatAllButton) {
		this.mVolumeLayout = mVolumeLayout;
		this.mHidableSeekbarLayout = mHidableSeekbarLayout;
		this.mCompleteView = mCompleteView;
		this.contex = context;

		this.mShuffleButton = shuffleButton;
		this.mRepeatButtons = repeatButtons;
		this.mDontRepeatButton = dontRepeatButton;
		this.mRepeatCurrentButton = repeatCurrentButton;
		this.mRepeatAllButton = repeatAllButton;
	}


	private void hide() {
		log.d("hide");

		// Drops any scheduled hide so that a click-driven hide is not followed by a second one.
		mHideHandler.removeCallbacks(mHideRunnable);

		// Both views move the same distance, the larger of the two heights; for example, a 120 px
		// seekbar and an 80 px volume layout both slide 120 px. Both views are read here, so both
		// must be set.
		final int height = Math.max(mHidableSeekbarLayout.getHeight(), mVolumeLayout.getHeight());

		Animation volumeLayoutAnim = new TranslateAnimation(
				0, 0, 0, -height
		);
		volumeLayoutAnim.setDuration(OVERLAY_HIDING_TIME);

		Animation seekbarLayoutAnim = new TranslateAnimation(
				0, 0, 0, height
		);
		seekbarLayoutAnim.setDuration(OVERLAY_HIDING_TIME);
		// Only the volume animation has a listener; both slides last the same time, so both views
		// are set GONE when it ends, which keeps them visible while sliding.
		volumeLayoutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (mHidableSeekbarLayout != null) {
					mHidableSeekbarLayout.setVisibility(View.GONE);
				}
				if (mVolumeLayout != null) {
					mVolumeLayout.setVisibility(View.GONE);
				}
				if (mCompleteView != null) {
					// API 14 and up hides the navigation and dims it, API 11 to 13 only dims it,
					// and older levels leave it unchanged.
					if (Utils.isApiLevelAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
						mCompleteView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
					} else if (Utils.isApiLevelAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
						mCompleteView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		if (mHidableSeekbarLayout != null) {
			mHidableSeekbarLayout.startAnimation(seekbarLayoutAnim);
		}
		if (mVolumeLayout != null) {
			mVolumeLayout.startAnimation(volumeLayoutAnim);
		}
	}


	private synchronized boolean isHideDelayed() {
		log.d("isHideDelayed: " + hideDelayed);
		return hideDelayed;
	}


	private synchronized void setHideDelayed(boolean hideDelayed) {
		log.d("setHideDelayed: " + hideDelayed);
		this.hideDelayed = hideDelayed;
	}


	/**
	 * Removes a pending hide so the runnable no longer acts on the views.
	 */
	public void destroy() {
		mHideHandler.removeCallbacks(mHideRunnable);
	}


	/**
	 * Extends hiding time of mVolumeLayout
	 */
	public void extendShowTime() {
		log.d("extend show time");

		// Restarts the countdown, so the overlay stays for a further OVERLAY_HIDING_DELAY.
		hideDelayed();
	}


	public void hideDelayed() {
		log.d("hideDelayed...");

		// Removing before posting makes repeated calls restart the countdown instead of adding
		// runnables.
		mHideHandler.removeCallbacks(mHideRunnable);
		if (mVolumeLayout != null || mHidableSeekbarLayout != null) {
			mHideHandler.postDelayed(mHideRunnable, OVERLAY_HIDING_DELAY);
		}
	}


	public synchronized boolean isCanceled() {
		log.d("isCanceled: " + canceled);
		return canceled;
	}


	@Override
	public void onClick(View v) {
		if (mVolumeLayout != null) {
			// GONE is only reached through a finished hide; any other visibility counts as shown
			// and leads to a hide.
			if (mVolumeLayout.getVisibility() == View.GONE) {
				show();
				if (mDelayHiding) {
					hideDelayed();
				}
			} else {
				hide();
			}
		}
	}


	public void onSystemUiVisibilityChange(int visibility) {
		// Without a complete view, visibility changes are ignored.
		if (mCompleteView == null) {
			return;
		}
		mLastSystemUiVis = visibility;
	}


	public synchronized void setCanceled(boolean canceled) {
		log.d("setCanceled: " + canceled);

		this.canceled = canceled;
	}


	public void setDelayHiding(boolean delay) {
		log.d("setDelayHiding: " + delay);

		mDelayHiding = delay;
	}


	public void show() {
		log.d("show");

		// The reverse of hide: each view starts offset by the same height and slides back to its
		// place.
		int height = Math.max(mHidableSeekbarLayout.getHeight(), mVolumeLayout.getHeight());
		Animation seekbarLayoutAnim = new TranslateAnimation(
				0, 0, height, 0
		);
		seekbarLayoutAnim.setDuration(OVERLAY_HIDING_TIME);

		Animation volumeLayoutAnim = new TranslateAnimation(
				0, 0, -height, 0
		);
		volumeLayoutAnim.setDuration(OVERLAY_HIDING_TIME);

		if (mHidableSeekbarLayout != null) {
			mHidableSeekbarLayout.setVisibility(View.VISIBLE);
			mHidableSeekbarLayout.startAnimation(seekbarLayoutAnim);
		}
		if (mVolumeLayout != null) {
			mVolumeLayout.setVisibility(View.VISIBLE);
			mVolumeLayout.startAnimation(volumeLayoutAnim);
		}
		if (mCompleteView != null) {
			// The second check is enough, since any ICS level is also at least Honeycomb; the
			// value 0 clears the flags set in hide.
			if (Utils.isApiLevelAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					|| Utils.isApiLevelAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
				mCompleteView.setSystemUiVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * No animation, no system UI change and no scheduled hide; the canceled flag stays as it is.
	 */
	public void showImmediate() {
		if (mHidableSeekbarLayout != null) {
			mHidableSeekbarLayout.setVisibility(View.VISIBLE);
		}
		if (mVolumeLayout != null) {
			mVolumeLayout.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * JUST SHOW, don't call anything else
	 */
	public void showOnPause() {
		log.d("showOnPause");
		// The pending hide runnable is left posted; this flag makes its next run skip the hide.
		setCanceled(true);
		if (mHidableSeekbarLayout != null) {
			mHidableSeekbarLayout.setVisibility(View.VISIBLE);
		}
		if (mVolumeLayout != null) {
			mVolumeLayout.setVisibility(View.VISIBLE);
		}
	}

}
