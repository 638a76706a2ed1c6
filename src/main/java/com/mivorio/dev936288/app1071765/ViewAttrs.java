package com.mivorio.dev936288.app1071765;

/**
 * The styleable attribute arrays the custom views read by index (res/values/attrs.xml).
 */
final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class Styleables {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        static final int[] SlidingPanel = R.styleable.SlidingPanel;

        private Styleables() {
        }
    }
}
