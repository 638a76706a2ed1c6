/*
 * Checks custom views and the Glide setup under Robolectric, building each view on a real activity
 * taken through setup. AspectRatioImageView is measured with and without a width cap from a named
 * ancestor, SlidingPanel's fade is stepped by hand, and SelectiveDividerItemDecoration draws onto
 * a laid-out RecyclerView using a recording drawable in place of its own. Private fields and
 * methods are reached by reflection where a test must see or replace them.
 */
package com.mivorio.dev936288.app1071765;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * The activity is taken through its whole setup, so views can be set as its content and
     * attached to a window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Every view gets adjust set; a width ratio also names android's content view as the parent
     * that caps the width. The 160 by 90 drawable gives the 16:9 ratio behind the expected
     * heights.
     */
    private AspectRatioImageView imageView(String widthRatio) {
        Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "1");
        if (widthRatio != null) {
            b.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentId, "@android:id/content");
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, b.build());
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(160);
        d.setIntrinsicHeight(90);
        view.setImageDrawable(d);
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesHeightFromWidthAndCapsByAncestor() {
        AspectRatioImageView free = imageView(null);
        free.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, free.getMeasuredWidth());
        // 300 * 90 / 160 = 168.75, and the expected 169 shows the height is rounded rather than
        // truncated.
        assertEquals(169, free.getMeasuredHeight());

        FrameLayout ancestor = new FrameLayout(activity);
        // The ancestor is never measured, so the 400 the cap uses can only come from these layout
        // params; its id matches the parentId attribute.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        AspectRatioImageView capped = imageView("0.5");
        ancestor.addView(capped);
        capped.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The width is capped at 400 * 0.5 = 200, so the height is 200 * 90 / 160.
        assertEquals(113, capped.getMeasuredHeight());
    }

    @Test
    public void slidingPanelTakesItsDurationFromXmlAndIsGoneOnceItsFadeEnds() throws Exception {
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.panelDuration, "120").build());
        // The fade animation is private, so it is read by reflection to check the 120 taken from
        // panelDuration.
        Field f = SlidingPanel.class.getDeclaredField("fadeAnimation");
        f.setAccessible(true);
        Animation fade = (Animation) f.get(panel);
        assertEquals(120, fade.getDuration());

        // With start time 0, time 60 is halfway through the 120 ms fade and the panel is still
        // visible; time 200 is past the end, when the panel must be gone.
        fade.setStartTime(0);
        fade.getTransformation(60, new Transformation());
        assertEquals(View.VISIBLE, panel.getVisibility());
        fade.getTransformation(200, new Transformation());
        assertEquals(View.GONE, panel.getVisibility());
    }

    /**
     * Row holder that answers the decoration's question with the flag it was given when created.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerVisibility {
        final boolean divider;

        Holder(View v, boolean divider) {
            super(v);
            this.divider = divider;
        }

        @Override
        public boolean isDividerEnabled() {
            return divider;
        }
    }

    /**
     * Records a copy of its bounds at every draw, so the test sees how many dividers were drawn
     * and where.
     */
    static class RecordingDrawable extends Drawable {
        final List<Rect> drawn = new ArrayList<>();

        @Override public void draw(Canvas canvas) { drawn.add(new Rect(getBounds())); }
        @Override public int getIntrinsicHeight() { return 2; }
        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter cf) { }
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    /**
     * The view type equals the position, so each row gets its own holder and asks[type] is that
     * row's answer; every row is 100 by 50.
     */
    private RecyclerView.Adapter<Holder> adapter(final boolean[] asks) {
        return new RecyclerView.Adapter<Holder>() {
            @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
                View v = new View(activity);
                v.setLayoutParams(new RecyclerView.LayoutParams(100, 50));
                return new Holder(v, asks[type]);
            }
            @Override public void onBindViewHolder(Holder holder, int position) { }
            @Override public int getItemViewType(int position) { return position; }
            @Override public int getItemCount() { return asks.length; }
        };
    }

    /**
     * Measures and lays out by hand at 200 by 1000, so all rows are children with fixed tops 50 px
     * apart before the decoration draws.
     */
    private RecyclerView list(boolean[] asks) {
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(adapter(asks));
        activity.setContentView(rv, new ViewGroup.LayoutParams(200, 1000));
        rv.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 200, 1000);
        return rv;
    }

    @Test
    public void dividerIsDrawnOnlyAboveRowsThatAskForIt() throws Exception {
        boolean[] asks = {true, true, false, true};
        RecyclerView rv = list(asks);
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, 1);
        RecordingDrawable divider = new RecordingDrawable();
        // Swaps the decoration's private divider for the recording one so its draws can be
        // counted.
        Field f = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
        f.setAccessible(true);
        f.set(decoration, divider);

        decoration.onDraw(new Canvas(), rv, new RecyclerView.State());
        // Rows 1 and 3 ask; row 0 is never drawn above, row 2 does not ask.
        assertEquals(2, divider.drawn.size());
        assertEquals(rv.getChildAt(1).getTop(), divider.drawn.get(0).top);
        assertEquals(rv.getChildAt(3).getTop(), divider.drawn.get(1).top);

        Rect offsets = new Rect();
        // Row 2 does not ask for a divider, so no space is reserved above it.
        decoration.getItemOffsets(offsets, rv.getChildAt(2), rv, new RecyclerView.State());
        assertEquals(0, offsets.top);
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        DetachingRecyclerView rv = new DetachingRecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(rv);
        rv.setAdapter(adapter(new boolean[] {false}));
        assertNotNull(rv.getAdapter());

        // Removing the view from an attached parent detaches it from the window, and the adapter
        // must be dropped at that point.
        root.removeView(rv);
        assertNull(rv.getAdapter());
    }

    @Test
    public void glideReadsTheManifestModuleAndDecodesArgb8888() throws Exception {
        // The decode format is private to Glide, so it is read by reflection from the instance
        // Glide.get builds for the app.
        Glide glide = Glide.get(activity.getApplicationContext());
        Method m = Glide.class.getDeclaredMethod("getDecodeFormat");
        m.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, m.invoke(glide));
    }
}
