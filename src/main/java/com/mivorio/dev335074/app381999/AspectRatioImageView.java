package com.mivorio.dev335074.app381999;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Sizes the image from its drawable's aspect ratio, within the given space or within a fraction of
 * a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
private final boolean useWidthRatio;
private final boolean useHeightRatio;
private final int ratioParentId;
private final double widthRatio;
private final double heightRatio;

public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
}

public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
// Bit mask from aspectRatioMode: 1 scales height from width, 2 scales width from height, and 3 fits
// the whole image.
useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1;
useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2;
// View.NO_ID means no ancestor limits the size.
ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
a.recycle();
}

@Override
protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
int widthMode = MeasureSpec.getMode(widthMeasureSpec);
int heightMode = MeasureSpec.getMode(heightMeasureSpec);

int widthSizeSpec = MeasureSpec.getSize(widthMeasureSpec);
int heightSizeSpec = MeasureSpec.getSize(heightMeasureSpec);

int paddingHorizontal = getPaddingLeft() + getPaddingRight();
int paddingVertical = getPaddingTop() + getPaddingBottom();

double sizeWidth = widthSizeSpec - paddingHorizontal;
double sizeHeight = heightSizeSpec - paddingVertical;

if ((ratioParentId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1))) {
// find ratio base and use it instead
View parent = (View) getParent();
while (parent != null) {
	if (parent.getId() == ratioParentId) {
		ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
		if (layoutParams != null) {
// calculate new width and height
double newWidth = 0;
double newHeight = 0;
			// A fixed positive layout size takes priority. MATCH_PARENT and WRAP_CONTENT fall back
			// to the ancestor's last measured size.
			if (layoutParams.width > 0) {
				newWidth = layoutParams.width;
			}
			else {
				newWidth = parent.getMeasuredWidth();
			}
			newWidth *= widthRatio;
			newWidth -= paddingHorizontal;

			if (layoutParams.height > 0) {
				newHeight = layoutParams.height;
			}
			else {
				newHeight = parent.getMeasuredHeight();
			}
			newHeight *= heightRatio;
newHeight -= paddingVertical;

// The ancestor can only shrink the bound. For example, width 400 × 0.5 − 20 padding gives 180.
if (newWidth > 0 && sizeWidth > newWidth) sizeWidth = newWidth;
if (newHeight > 0 && sizeHeight > newHeight) sizeHeight = newHeight;
		}
		// The search stops at the first matching ancestor, even one without layout params.
		break;
	}
// The window's root has a parent that is no View, where the search ends.
parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
}
}

Drawable d = getDrawable();
if (d != null) {
if (useWidthRatio && useHeightRatio) {
// set the image's width and height from ratio
double drawableWidth = d.getIntrinsicWidth();
double drawableHeight = d.getIntrinsicHeight();
// A drawable with no intrinsic size, such as a color, gets normal measuring.
if ((drawableWidth <= 0) || (drawableHeight <= 0)) {
super.onMeasure(widthMeasureSpec, heightMeasureSpec);
}
else {
double factorW = Math.abs(sizeWidth / drawableWidth);
double factorH = Math.abs(sizeHeight / drawableHeight);
// Taking the smaller factor makes the whole image fit. In 300×300 space a 200×100 drawable gets
// factors 1.5 and 3, so it measures 300×150. An unspecified side, as in a scroll container, does
// not bound it.
double factor = heightMode == MeasureSpec.UNSPECIFIED ? factorW
        : widthMode == MeasureSpec.UNSPECIFIED ? factorH : Math.min(factorW, factorH);
int width = (int) (drawableWidth * factor + 0.5);
int height = (int) (drawableHeight * factor + 0.5);
super.onMeasure(MeasureSpec.makeMeasureSpec(width + paddingHorizontal, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height + paddingVertical, MeasureSpec.EXACTLY));
}
}
else if (useWidthRatio) {
// set the image's height from its width and the drawable's ratio
double drawableWidth = d.getIntrinsicWidth();

// An unspecified width, as in a horizontal scroll container, gives no width to scale from.
if (drawableWidth <= 0 || widthMode == MeasureSpec.UNSPECIFIED) {
super.onMeasure(widthMeasureSpec, heightMeasureSpec);
}
else {
double drawableHeight = d.getIntrinsicHeight();
// For example, width 300 and a 200×100 drawable give height 150. The width spec passes through
// unchanged.
int height = (int) ((sizeWidth * drawableHeight / drawableWidth) + 0.5);
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + paddingVertical, MeasureSpec.EXACTLY));
}
}
else if (useHeightRatio) {
// set the image's width from its height and the drawable's ratio
double drawableHeight = d.getIntrinsicHeight();

if (drawableHeight <= 0 || heightMode == MeasureSpec.UNSPECIFIED) {
super.onMeasure(widthMeasureSpec, heightMeasureSpec);
}
else {
double drawableWidth = d.getIntrinsicWidth();
int width = (int) ((sizeHeight * drawableWidth / drawableHeight) + 0.5);
                super.onMeasure(MeasureSpec.makeMeasureSpec(width + paddingHorizontal, MeasureSpec.EXACTLY), heightMeasureSpec);
}
}
else {
super.onMeasure(widthMeasureSpec, heightMeasureSpec);
}
} else {
super.onMeasure(widthMeasureSpec, heightMeasureSpec);
}
}
}
