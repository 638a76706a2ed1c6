package com.mivorio.dev936288.app1071765;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Add dividers between adapter items. A Drawable provided by app theme is used as a divider
 * along with a space on the start and end of the list and optional white space between
 * items.
 * 
 * Optionally, view holders can implement the DividerVisibility interface to conditionally
 * prevent dividers from being drawn between specific items.
 */
public class SelectiveDividerItemDecoration extends android.support.v7.widget.RecyclerView.ItemDecoration {

    /**
     * View holders can implement this interface to decide when to show a divider between
     * items.
     */
    public interface DividerVisibility {
        /**
         * Return true if a divider should be drawn above this item.
         * @return true if divider should be shown
         */
        boolean isDividerEnabled();
    }

    private static final int HORIZONTAL = 0;
    private static final int VERTICAL = 1;

    private boolean defaultDividerEnabled;

    private Drawable divider;

    private int padding;
    private boolean skipFirstItem;
    private int edgeSpacing;

    private int orientation;

    /**
     * The divider comes from the theme's android.R.attr.listDivider and is read before orientation
     * is checked, so the styled attributes are recycled even when an orientation other than
     * HORIZONTAL (0) or VERTICAL (1) throws IllegalArgumentException. Padding and edge spacing
     * both start at R.dimen.material_padding.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();

        if(orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;

        // With the first item skipped, the leading edge spacing goes before position 1 instead of
        // position 0.
        skipFirstItem = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeSpacing = padding;
    }

    /**
     * Helper method to determine whether or not we should draw a divider or not.
     * @return true if a dividing line should be shown
     */
    private boolean isDividerNeeded(final View child, final RecyclerView parent) {
        // A holder implementing DividerVisibility decides for itself. Any other holder falls back
        // to defaultDividerEnabled.
        final RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);

        if (holder instanceof DividerVisibility) {
            return ((DividerVisibility) holder).isDividerEnabled();
        }

        return defaultDividerEnabled;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildLayoutPosition(view);
        final int itemCount = parent.getAdapter().getItemCount();

        int beforeDivider = 0;
        int afterDivider = 0;

        // This is else-if, so an item that gets the leading edge spacing never also gets the
        // trailing one. For example, with skipFirstItem and two items, position 1 is also the last
        // item but only gets space before it.
        if (position == (skipFirstItem ? 1 : 0)) {
            beforeDivider = edgeSpacing;
        }
        else if (position == itemCount - 1) {
            afterDivider = edgeSpacing;
        }

        // Position 0 never reserves divider space. A later item with a divider reserves divider
        // thickness plus padding plus any edge spacing. For example, a 2px divider with 16px
        // padding and 16px edge spacing at position 1 gives 34px before it.
        if (position > 0) {
            if (isDividerNeeded(view, parent)) {
                beforeDivider += padding;
                if (orientation == VERTICAL) {
                    outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                    outRect.set(0, divider.getIntrinsicHeight() + beforeDivider, 0, afterDivider);
                }
                else {
                    outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                    outRect.set(divider.getIntrinsicWidth() + beforeDivider, 0, afterDivider, 0);
                }
                return;
            }
        }

        // If there is no divider, only the edge spacing is applied, and for most items that is
        // zero on both sides.
        if (orientation == VERTICAL) {
            outRect.set(0, beforeDivider, 0, afterDivider);
        } else {
            outRect.set(beforeDivider, 0, afterDivider, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Index i is the attached child index, not the adapter position, so the first visible
        // child never gets a line drawn above it while scrolled.
        if (orientation == VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();

            final int height = divider.getIntrinsicHeight();

            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                if (!isDividerNeeded(child, parent)) continue;

                final RecyclerView.LayoutParams params =
                        (RecyclerView.LayoutParams) child.getLayoutParams();

                // Adding 0.5 and truncating rounds the translation to the nearest pixel for
                // non-negative values, so the line follows items while they animate.
                final int offset = (int) (child.getTranslationY() + 0.5f);
                // The line starts at the outer top edge of the child's margin box and extends down
                // by the divider's intrinsic height.
                final int top = child.getTop() - params.topMargin + offset;
                divider.setBounds(left, top, right, top + height);
                divider.draw(c);
            }
        }
        else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();

            final int width = divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                if (!isDividerNeeded(child, parent)) continue;

                final RecyclerView.LayoutParams params =
                        (RecyclerView.LayoutParams) child.getLayoutParams();

                final int offset = (int) (child.getTranslationX() + 0.5f);
                // Same as the vertical case: the line starts at the outer left edge of the child's
                // margin box, shifted by the rounded horizontal translation.
                final int left = child.getLeft() - params.leftMargin + offset;
                divider.setBounds(left, top, left + width, bottom);
                divider.draw(c);
            }
        }
    }
}
