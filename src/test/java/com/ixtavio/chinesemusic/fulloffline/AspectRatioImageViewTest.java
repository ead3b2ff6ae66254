/*
 * Checks how AspectRatioImageView measures under two parents: inside a 400×600 FrameLayout that
 * carries the id named by ratioParent, then alone as an activity's content in a 480×800 window.
 */
package com.ixtavio.chinesemusic.fulloffline;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The README's AspectRatioImageView: half the height of its ancestor @id/recycler, or the space it is given without one. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	@Test
	public void theSquareImageFitsItsAncestorsShareOrItsWindow()
	{
		// A set-up activity supplies the context here and, later, the window for the second case.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView image = new AspectRatioImageView(screen, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.src, "@drawable/ic_play")
				.addAttribute(R.attr.fixedSize, "width|height")
				.addAttribute(R.attr.heightRatio, "0.5")
				.addAttribute(R.attr.ratioParent, "@id/recycler")
				.build());
		// The parent is a plain FrameLayout; only its id R.id.recycler ties it to the ratioParent
		// attribute.
		FrameLayout recycler = new FrameLayout(screen);
		recycler.setId(R.id.recycler);
		recycler.setLayoutParams(new ViewGroup.LayoutParams(400, 600));
		recycler.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Half of the 600 px height gives 300, and with width and height both fixed the image is
		// expected at 300×300, although 400 px of width is offered.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		assertEquals(300, image.getMeasuredWidth());
		assertEquals(300, image.getMeasuredHeight());

		// in a window with no such ancestor: the search ends at the top, and the image takes the width
		recycler.removeView(image);
		screen.setContentView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// With no view of that id above it, the test expects the 480 px width on both sides, so
		// the image stays square.
		screen.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		assertEquals(480, image.getMeasuredWidth());
		assertEquals(480, image.getMeasuredHeight());
	}
}
