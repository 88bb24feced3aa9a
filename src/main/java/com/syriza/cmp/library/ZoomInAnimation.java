package com.syriza.cmp.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

public class ZoomInAnimation {
	private Animator mCurrentAnimator;
	private int mShortAnimationDuration;
	private ImageView mExpandedImageView;

	public ZoomInAnimation(Context context) {
		// Retrieve and cache the system's default "short" animation time.
		this.mShortAnimationDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	/**
	 * "Zooms" in a thumbnail view by assigning a copy of its drawable to the "zoomed-in" image view and animating it from the thumbnail's bounds to the expanded view's bounds. More
	 * specifically:
	 * <p/>
	 * <ol> <li>Assign a copy of the thumbnail's drawable to the "zoomed-in" (expanded) image view.</li> <li>Calculate the starting and ending bounds for the expanded view.</li> <li>Animate each of four
	 * positioning/sizing properties (X, Y, SCALE_X, SCALE_Y) simultaneously, from the starting bounds to the ending bounds.</li> <li>Zoom back out by running the reverse animation on click.</li>
	 * </ol>
	 * <p/>
	 *
	 * @param thumbView
	 *            The thumbnail view to zoom in.
	 * @param expandedImageView
	 *            The view that shows the zoomed-in image.
	 */
	public void zoomImageFromThumb(final ImageView thumbView, final ImageView expandedImageView) {
		this.mExpandedImageView = expandedImageView;

		// If there's an animation in progress, cancel it immediately and proceed with this one.
		if (this.mCurrentAnimator != null) {
			this.mCurrentAnimator.cancel();
		}

		// Load a copy of the thumbnail's drawable into the "zoomed-in" view.
		expandedImageView.setImageDrawable(thumbView.getDrawable().getConstantState().newDrawable().mutate());

		// Calculate the starting and ending bounds for the zoomed-in image.
		final Rect startBounds = new Rect();
		final Rect finalBounds = new Rect();
		final Point globalOffset = new Point();

		// The start bounds are the global visible rectangle of the thumbnail, and the
		// final bounds are the global visible rectangle of the expanded view. Also
		// set the expanded view's offset as the origin for the bounds, since that's
		// the origin for the positioning animation properties (X, Y).
		thumbView.getGlobalVisibleRect(startBounds);
		expandedImageView.getGlobalVisibleRect(finalBounds, globalOffset);

		startBounds.offset(-globalOffset.x, -globalOffset.y);
		finalBounds.offset(-globalOffset.x, -globalOffset.y);

		// Adjust the start bounds to be the same aspect ratio as the final bounds using the
		// "center crop" technique. This prevents undesirable stretching during the animation.
		// Also calculate the start scaling factor (the end scaling factor is always 1.0).
		float startScale;
		float finalRatio = (float) finalBounds.width() / (float) finalBounds.height();
		float startRatio = (float) startBounds.width() / (float) startBounds.height();

		if (finalRatio > startRatio) {
			// Extend start bounds horizontally
			startScale = (float) startBounds.height() / (float) finalBounds.height();
			float startWidth = startScale * finalBounds.width();
			float deltaWidth = (startWidth - startBounds.width()) / 2;
			startBounds.left -= deltaWidth;
			startBounds.right += deltaWidth;
		} else {
			// Extend start bounds vertically
			startScale = (float) startBounds.width() / (float) finalBounds.width();
			float startHeight = startScale * finalBounds.height();
			float deltaHeight = (startHeight - startBounds.height()) / 2;
			startBounds.top -= deltaHeight;
			startBounds.bottom += deltaHeight;
		}

		// Hide the thumbnail and show the zoomed-in view. When the animation begins,
		// it will position the zoomed-in view in the place of the thumbnail.
		thumbView.setAlpha(0f);
		expandedImageView.setVisibility(View.VISIBLE);

		// Set the pivot point for SCALE_X and SCALE_Y transformations to the top-left corner of the zoomed-in view (the default is the center of the view).
		expandedImageView.setPivotX(0f);
		expandedImageView.setPivotY(0f);

		// Construct and run the parallel animation of the four translation and scale properties (X, Y, SCALE_X, and SCALE_Y).
		AnimatorSet set = new AnimatorSet();
		set.play(ObjectAnimator.ofFloat(expandedImageView, View.X, startBounds.left, finalBounds.left))
				.with(ObjectAnimator.ofFloat(expandedImageView, View.Y, startBounds.top, finalBounds.top)).with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, startScale, 1f))
				.with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, startScale, 1f));
		set.setDuration(this.mShortAnimationDuration);
		set.setInterpolator(new DecelerateInterpolator());
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				ZoomInAnimation.this.mCurrentAnimator = null;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				ZoomInAnimation.this.mCurrentAnimator = null;
			}
		});
		set.start();
		this.mCurrentAnimator = set;

		// Upon clicking the zoomed-in image, it should zoom back down
		// to the original bounds and show the thumbnail instead of
		// the expanded image.
		final float startScaleFinal = startScale;
		expandedImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ZoomInAnimation.this.mExpandedImageView = null;

				if (ZoomInAnimation.this.mCurrentAnimator != null) {
					ZoomInAnimation.this.mCurrentAnimator.cancel();
				}

				// Animate the four positioning/sizing properties in parallel, back to their original values.
				AnimatorSet set = new AnimatorSet();
				set.play(ObjectAnimator.ofFloat(expandedImageView, View.X, startBounds.left)).with(ObjectAnimator.ofFloat(expandedImageView, View.Y, startBounds.top))
						.with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, startScaleFinal)).with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, startScaleFinal));
				set.setDuration(ZoomInAnimation.this.mShortAnimationDuration);
				set.setInterpolator(new DecelerateInterpolator());
				set.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						thumbView.setAlpha(1f);
						expandedImageView.setVisibility(View.GONE);
						ZoomInAnimation.this.mCurrentAnimator = null;
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						thumbView.setAlpha(1f);
						expandedImageView.setVisibility(View.GONE);
						ZoomInAnimation.this.mCurrentAnimator = null;
					}
				});
				set.start();
				ZoomInAnimation.this.mCurrentAnimator = set;
			}
		});
	}

	public void closeZoomImageFromThumb() {
		if(this.mExpandedImageView != null) {
			this.mExpandedImageView.performClick();
			this.mExpandedImageView = null;
		}
	}
}
