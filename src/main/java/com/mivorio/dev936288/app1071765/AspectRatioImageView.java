/*
 * Sizes an image view so its box follows the drawable's aspect ratio, driven by two flag bits read
 * from XML attributes. The constructor reads the flags, an ancestor id and two scale ratios once.
 * onMeasure may first cap the content size by a share of that ancestor's size, then hands exact
 * measure specs to ImageView's own measuring. Without a drawable, or with neither flag set, it
 * measures like a plain ImageView.
 */
package com.mivorio.dev936288.app1071765;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    /**
     * Id of an ancestor whose size caps this view; -1 when the attribute is absent, which turns
     * the cap off. Both ratios scale that ancestor's size and default to 1.
     */
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Attribute 0 holds flags: 1 = height from width, 2 = width from height
        heightFromWidth = (a.getInt(0, 0) & 1) == 1;
        widthFromHeight = (a.getInt(0, 0) & 2) == 2;
        parentId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1f);
        heightRatio = a.getFloat(1, 1f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize  = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int hpadding = getPaddingLeft() + getPaddingRight();
        final int vpadding = getPaddingTop() + getPaddingBottom();
        double width = MeasureSpec.getSize(widthMeasureSpec) - hpadding;
        double height = MeasureSpec.getSize(heightMeasureSpec) - vpadding;

        // The cap applies only when an id is set and at least one ratio differs from 1, and the
        // walk stops at the first ancestor with a matching id. Example: an ancestor layout width
        // of 600 px, widthRatio 0.5 and 20 px of horizontal padding give 280, so a content width
        // of 400 is cut to 280.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = null;
            for (ViewParent viewParent = getParent(); viewParent != null; viewParent = parent.getParent()) {
                parent = (View)viewParent;
                if (parent.getId() == parentId) {
                    final ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        // A positive layout width is an explicit pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so those fall back to the ancestor's last
                        // measured width.
                        final double baseWidth = lp.width > 0 ? lp.width : parent.getMeasuredWidth();
                        final double availableWidth = baseWidth * widthRatio - hpadding;
                        final double availableHeight = lp.height > 0 ?
                                lp.height * heightRatio - vpadding :
                                parent.getMeasuredHeight() * heightRatio - vpadding;

                        // A non-positive share, such as from an ancestor not yet measured or
                        // padding larger than the share, leaves the size from the spec unchanged.
                        if (availableWidth > 0 && width > availableWidth)
                            width = availableWidth;
                        if (availableHeight > 0 && height > availableHeight)
                            height = availableHeight;
                    }
                    break;
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (heightFromWidth && widthFromHeight) {
                final double dw = d.getIntrinsicWidth();
                final double dh = d.getIntrinsicHeight();

                if (dw > 0 && dh > 0) {
                    // With both flags the drawable is scaled to fit inside the box without
                    // distortion: a 200x100 drawable in a 300x300 content box gives ratio min(1.5,
                    // 3) = 1.5, so 300x150 plus padding, rounded by the added 0.5.
                    final double ratio = Math.min(Math.abs(width / dw), Math.abs(height / dh));

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (dw * ratio + 0.5) + hpadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (dh * ratio + 0.5) + vpadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFromWidth) {
                final double dw = d.getIntrinsicWidth();

                // Height follows width: a 200x100 drawable at a content width of 300 gets height
                // 150 plus vertical padding, and the width spec passes through unchanged. A
                // drawable with no positive intrinsic width falls back to normal measuring.
                if (dw > 0) {
                    final double dh = d.getIntrinsicHeight();

                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (width * dh / dw + 0.5) + vpadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFromHeight) {
                final double dh = d.getIntrinsicHeight();

                if (dh > 0) {
                    final double dw = d.getIntrinsicWidth();

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (height * dw / dh + 0.5) + hpadding, MeasureSpec.EXACTLY),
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
