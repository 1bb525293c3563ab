/*
 * Sizes an ImageView so it follows the aspect ratio of its drawable. The constructor reads a flag
 * set that picks which dimension drives the size, plus an optional ancestor id and two ratios.
 * onMeasure takes the content box from the measure specs and may cap it by a fraction of that
 * ancestor's size. It then passes exact specs, derived from the drawable's intrinsic size, to the
 * normal ImageView measurement.
 */
package com.telbevik.lovelyzsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean matchWidth;
	private final boolean matchHeight;

	/**
	 * Id of an ancestor whose size, scaled by widthRatio and heightRatio, caps the space available
	 * for the image.
	 */
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;

	//
	// constructors
	//

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// The flags form a bit set. Bit 0x01 sizes from the width, bit 0x02 from the height, and
		// both together fit the drawable inside the available box.
		matchWidth = ((styledAttrs.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 0x01 /* width */) == 0x01);
		matchHeight = ((styledAttrs.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 0x02 /* height */) == 0x02);

		// View.NO_ID means no ratio parent is set. Both ratios default to 1.
		ratioParentId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_aspectRatioParent, View.NO_ID);
		widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_aspectRatioWidth, 1f);
		heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_aspectRatioHeight, 1f);

		// recycle must come after the last read, because the TypedArray is returned to a shared
		// pool.
		styledAttrs.recycle();
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();

		// This is the content size inside the padding. For example, a width spec of 400 with 16 px
		// padding on each side gives 368. It goes negative when the padding exceeds the spec size.
		double buffWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double buffHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// limit the buffWidth and buffHeight if the ratio parent is set...

		if((ratioParentId != View.NO_ID) && ((widthRatio != 1.0d) || (heightRatio != 1.0d)))
		{
			View viewParent = (getParent() instanceof View) ? (View)getParent() : null;

			boolean parentFound = false;

			// Walks up from the direct parent until an ancestor with the id is found, and finding
			// it ends the loop. If no ancestor has the id, both sizes stay uncapped.
			while(!parentFound && (viewParent != null))
			{
				parentFound = (viewParent.getId() == ratioParentId);

				if(parentFound)
				{
					final ViewGroup.LayoutParams parentLayoutParams = viewParent.getLayoutParams();

					if(parentLayoutParams != null)
					{
						// A positive layout width is an exact size, while MATCH_PARENT and
						// WRAP_CONTENT are negative, so in those cases the ancestor's last
						// measured width is used. Example: width 600, ratio 0.5 and 32 px padding
						// give a cap of 268.
						final double maxBuffWidth = (parentLayoutParams.width > 0)
							? ((parentLayoutParams.width * widthRatio) - paddingWidth)
							: ((viewParent.getMeasuredWidth() * widthRatio) - paddingWidth);

						final double maxBuffHeight = (parentLayoutParams.height > 0)
							? ((parentLayoutParams.height * heightRatio) - paddingHeight)
							: ((viewParent.getMeasuredHeight() * heightRatio) - paddingHeight);

						// A cap only ever shrinks the space, and a cap of zero or less is ignored.
						if((maxBuffHeight > 0.0d) && (buffHeight > maxBuffHeight))
						{
							buffHeight = maxBuffHeight;
						}

						if((maxBuffWidth > 0.0d) && (buffWidth > maxBuffWidth))
						{
							buffWidth = maxBuffWidth;
						}
					}
				} else {
					// The root's parent is not a view, and the search ends there.
					viewParent = (viewParent.getParent() instanceof View) ? (View)viewParent.getParent() : null;
				}
			}
		}

		final Drawable drawable = getDrawable();

		if(drawable == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			if(matchWidth && matchHeight)
			{
				final double bitmapWidth = drawable.getIntrinsicWidth();
				final double bitmapHeight = drawable.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1, and those fall back to default
				// measuring.
				if((bitmapWidth > 0.0d) && (bitmapHeight > 0.0d))
				{
					// The smaller scale fits the drawable inside both limits. Example: space of
					// 300x200 and a 100x100 drawable give min(3, 2) = 2, so the result is 200x200
					// plus padding. Adding 0.5 before the cast rounds to the nearest pixel.
					final double ratio = Math.min(Math.abs(buffWidth / bitmapWidth), Math.abs(buffHeight / bitmapHeight));

					super.onMeasure(
						MeasureSpec.makeMeasureSpec(paddingWidth + (int)((bitmapWidth * ratio) + 0.5d), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(paddingHeight + (int)((bitmapHeight * ratio) + 0.5d), MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(matchWidth) {
				final double bitmapWidth = drawable.getIntrinsicWidth();

				if(bitmapWidth > 0.0d)
			{
				// Keeps the given width spec and derives the height from buffWidth, which may be
				// the ancestor-capped width. Example: buffWidth 368 and a 200x100 drawable give a
				// height of 184 plus padding.
				super.onMeasure(
					widthMeasureSpec,
					MeasureSpec.makeMeasureSpec(paddingHeight + (int)(((buffWidth * drawable.getIntrinsicHeight()) / bitmapWidth) + 0.5d), MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(matchHeight) {
				final double bitmapHeight = drawable.getIntrinsicHeight();

				if(bitmapHeight > 0.0d)
				{
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(paddingWidth + (int)(((drawable.getIntrinsicWidth() * buffHeight) / bitmapHeight) + 0.5d), MeasureSpec.EXACTLY),
						heightMeasureSpec);
				} else{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
}
