/*
 * Builds an AspectRatioImageView from attributes and gives it a 200 x 100 drawable. It places the
 * view in a frame that serves as its anchor, measures it and checks the size it settles on.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void fitsTheDrawableIntoItsShareOfTheAnchor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.ratioAnchor, "@id/recycler")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        GradientDrawable image = new GradientDrawable();
        // setSize gives the GradientDrawable an intrinsic size of 200 x 100, the size the view
        // scales from.
        image.setSize(200, 100);
        view.setImageDrawable(image);

        // The anchor is 600 x 400; the view may use half its width (300) and all its height.
        FrameLayout anchor = new FrameLayout(activity);
        // The frame takes the id named by ratioAnchor, which ties it to the view as the anchor.
        anchor.setId(R.id.recycler);
        anchor.setLayoutParams(new FrameLayout.LayoutParams(600, 400));
        anchor.addView(view);
        // The width spec says exactly 600 yet the view measures 300, and the 1000 height bound is
        // never reached, so the result comes from the anchor share and the drawable, not from the
        // specs.
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));

        // 200 x 100 scaled by min(300 / 200, 400 / 100) = 1.5.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
