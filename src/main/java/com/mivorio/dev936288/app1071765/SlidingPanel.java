/*
 * A LinearLayout whose fade animation is loaded once in the constructor, with a duration read from
 * the SlidingPanel styled attributes and defaulting to 300 ms. When that animation ends, the
 * listener sets the panel to GONE. SavedState carries one visibility int, written to the parcel
 * after the superclass state and read back in the same order.
 */
package com.mivorio.dev936288.app1071765;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    static class SavedState extends BaseSavedState {
        int savedVisibility;

        /**
         * Fields must be read in the order writeToParcel writes them: superclass state first, then
         * the visibility int.
         */
        private SavedState(Parcel source) {
            super(source);
            savedVisibility = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedVisibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }


    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a =
                context.obtainStyledAttributes(
                        attrs,
                        R.styleable.SlidingPanel,
                        0, 0);
        // Index 0 is the first attribute in R.styleable.SlidingPanel. 300 is used when that
        // attribute is absent.
        duration = a.getInt(0, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        // animationListener is a field initializer, so it has already run before this constructor
        // body and is not null here.
        fadeAnimation.setAnimationListener(animationListener);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationEnd(Animation animation) {
            // The panel is hidden only once the fade finishes, so it stays visible while the
            // animation runs.
            setVisibility(View.GONE);
        }

        public final void onAnimationRepeat(Animation animation) {
        }

        public final void onAnimationStart(Animation animation) {
        }
    };
}
