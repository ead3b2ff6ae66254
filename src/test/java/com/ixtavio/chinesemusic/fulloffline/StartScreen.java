/*
 * Loads a screen class by name from this test's package, so any Activity named in the screen
 * property can be shown. The window is measured with exact 480x800 specs before layout, which
 * gives the rows a size to print and draw.
 */
package com.ixtavio.chinesemusic.fulloffline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts one launcher screen on Robolectric, the stand-in for the device: create, start, resume.
 * Prints its title and the rows of its list and draws its window to target/SCREEN.png.
 * Run: mvn -q test -Dtest=StartScreen -Dscreen=Audio574168 (default Audio574161).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen
{
	@Test
	public void start() throws Exception
	{
		String screen = System.getProperty("screen", "Audio574161");
		Host.start();
		// asSubclass fails straight away with a ClassCastException when the named class is not an
		// Activity.
		Activity activity = Robolectric.buildActivity(
				Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class)).setup().get();

		View window = activity.getWindow().getDecorView();
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);

		System.out.println(((AppCompatActivity) activity).getSupportActionBar().getTitle());
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Only the rows laid out inside the 800-pixel height are children, so tracks below that
		// are not printed.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			System.out.println("  " + ((TextView) row.findViewById(R.id.row_title)).getText()
					+ " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
		}

		// The bitmap matches the layout size, so the whole window fits in it.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and opening the stream fails if no target
		// folder exists there.
		File png = new File("target", screen + ".png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("drawn to " + png.getPath());
	}
}
