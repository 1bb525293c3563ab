/*
 * Robolectric tests that measure AspectRatioImageView under exact 300-by-300 specs with a
 * 100-by-50 drawable, so every expected size keeps a 2:1 ratio. The first test fits the ratio in
 * the box; the second caps the box at a fraction of an ancestor found by id.
 */
package com.telbevik.lovelyzsongs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private AspectRatioImageView inflate(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        // The 100x50 bitmap gives the drawable a width-to-height ratio of 2, which every expected
        // size below follows.
        view.setImageDrawable(new BitmapDrawable(app.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static int exactly(int size) {
        // EXACTLY specs hand the view a fixed box, so the results depend only on its own sizing.
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void bothFlagsFitTheDrawableRatioInTheBox() {
        AspectRatioImageView view = inflate(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFlags, "width|height").build());

        view.measure(exactly(300), exactly(300));

        // The full 300 width is kept and the height follows the ratio: 300 / 2 = 150.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void ratioParentCapsTheBoxAtItsFraction() {
        AspectRatioImageView view = inflate(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFlags, "width|height")
                .addAttribute(R.attr.aspectRatioParent, "@id/recycler")
                .addAttribute(R.attr.aspectRatioWidth, "0.5")
                .addAttribute(R.attr.aspectRatioHeight, "0.5").build());
        FrameLayout parent = new FrameLayout(app);
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        parent.addView(view);

        view.measure(exactly(300), exactly(300));

        // The cap is 0.5 of 400, the size in the parent's layout params, since the parent itself
        // is never measured. So the width is 200 and the height is 200 / 2 = 100.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // With no ancestor of that id in a window, the search ends at the root and nothing caps.
        parent.setId(R.id.toolbar);
        // Attaching the parent to an activity places it under a window root, so the ancestor
        // search has a top to stop at.
        Robolectric.setupActivity(Activity.class).setContentView(parent);
        view.measure(exactly(300), exactly(300));
        assertEquals(300, view.getMeasuredWidth());
    }
}
