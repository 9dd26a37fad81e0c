/*
 * Sizes an ImageView so that its drawable keeps its own aspect ratio, filling the available width,
 * the available height, or both, as chosen by a styled flag. The constructor reads the flags, an
 * optional ancestor view id and two ratios once into final fields. onMeasure then finds the space
 * left inside the parent's specs minus padding. It can shrink that space to a fraction of a chosen
 * ancestor's size. From the drawable's intrinsic size it then builds EXACTLY specs for the base
 * ImageView measurement. In every other case the incoming specs are passed through unchanged.
 */
package com.mivorio.dev180329.app893586;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean matchHeight;
	private final boolean matchWidth;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(
			final Context context,
			final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context
				.obtainStyledAttributes(attrs,
						R.styleable.AspectRatioImageView, defStyle, 0);
		// Index 0: which dimensions to fill (bit 1 = width, bit 2 = height)
		matchWidth = (a.getInt(0, 0) & 1) == 1;
		matchHeight = (a.getInt(0, 0) & 2) == 2;
		// Id of an ancestor whose size can cap the available space; -1 when the attribute is
		// absent, which turns the ancestor lookup off.
		parentViewId = a.getResourceId(2, -1);
		// Both ratios default to 1, and with both at 1 onMeasure skips the ancestor lookup
		// entirely.
		widthRatio = a.getFloat(3, 1.f);
		heightRatio = a.getFloat(1, 1.f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int padWidth = getPaddingLeft() + getPaddingRight();
		final int padHeight = getPaddingTop() + getPaddingBottom();
		// Available content space is the spec size minus padding, taken whatever the spec mode is.
		double maxParentWidth = MeasureSpec.getSize(widthMeasureSpec)
				- padWidth;
		double maxParentHeight = MeasureSpec.getSize
				(heightMeasureSpec) - padHeight;

		// The ancestor walk runs only when an id is set and at least one ratio differs from 1.
		if ((parentViewId != -1)
				&& ((widthRatio != 1.0) || (heightRatio != 1.0))) {

			double parentSizeConst;
			double parentSizeFactor;

			View parentView = (View) this.getParent();
			while (parentView != null) {
				if (parentView.getId() == parentViewId) {
					final ViewGroup.LayoutParams lp = parentView
							.getLayoutParams();
					if (lp != null) {
						// A positive layout width is a fixed pixel size and is preferred.
						// MATCH_PARENT and WRAP_CONTENT are negative constants, so they fall back
						// to the ancestor's measured width, which can still be 0 before that
						// ancestor has been measured.
						if (lp.width > 0) {
							parentSizeConst = lp.width;
						} else {
							parentSizeConst = parentView.getMeasuredWidth();
						}
						parentSizeFactor = widthRatio;
						parentSizeConst *= parentSizeFactor;
						parentSizeConst -= padWidth;
						final double parentMaxWidth = parentSizeConst;

						if (lp.height > 0) {
							parentSizeConst = lp.height;
						} else {
							parentSizeConst = parentView.getMeasuredHeight();
						}
						parentSizeFactor = heightRatio;
						parentSizeConst *= parentSizeFactor;
						parentSizeConst -= padHeight;
						final double parentMaxHeight = parentSizeConst;

						// The ancestor limit can only lower the space and is ignored when not
						// positive; e.g. ancestor width 400, ratio 0.5 and padding 20 give 180, so
						// a 300 spec-derived width becomes 180.
						if ((parentMaxWidth > 0)
								&& (maxParentWidth > parentMaxWidth)) {
							maxParentWidth = parentMaxWidth;
						}
						if ((parentMaxHeight > 0)
								&& (maxParentHeight > parentMaxHeight)) {
							maxParentHeight = parentMaxHeight;
						}
					}
					// The walk stops at the first ancestor with the id, even if it has no layout
					// params.
					break;
				}
				parentView = (View) parentView.getParent();
			}
		}

		final Drawable d = getDrawable();

		if (d != null) {
			if (matchWidth && matchHeight) {
				double rawWidth = d.getIntrinsicWidth();
				double rawHeight = d.getIntrinsicHeight();
				// Both sides are filled by the smaller scale: a 200x100 drawable in 300x300 of
				// space gives scales 1.5 and 3, so 1.5 is used and the result is 300x150 plus
				// padding.
				if ((rawWidth > 0.) && (rawHeight > 0.)) {

					double scaleWidth = Math.abs(maxParentWidth / rawWidth);
					double scaleHeight = Math.abs(maxParentHeight / rawHeight);
					double scale = Math.min(scaleWidth, scaleHeight);

					double desiredWidth = rawWidth * scale;
					double desiredHeight = rawHeight * scale;

					// Adding 0.5 before the int cast rounds to the nearest pixel, then padding is
					// added back because the spec covers the whole view.
					int reqWidthInt = (int) (desiredWidth + 0.5) + padWidth;
					int reqHeightInt = (int) (desiredHeight + 0.5) + padHeight;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(reqWidthInt,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(reqHeightInt,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				double rawWidth = d.getIntrinsicWidth();
				if (rawWidth > 0) {
					double rawHeight = d.getIntrinsicHeight();

					// Height follows the available width at the drawable's ratio: a 200x100
					// drawable with 300 of width gives 150, plus vertical padding; the width spec
					// is passed on unchanged.
					double desiredHeight = rawHeight * maxParentWidth
							/ rawWidth;
					int reqHeightInt = (int) (desiredHeight + 0.5) + padHeight;

					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(reqHeightInt,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				double rawHeight = d.getIntrinsicHeight();
				if (rawHeight > 0) {
					double rawWidth = d.getIntrinsicWidth();

					double desiredWidth = rawWidth * maxParentHeight
							/ rawHeight;
					int reqWidthInt = (int) (desiredWidth + 0.5) + padWidth;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(reqWidthInt,
									MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
