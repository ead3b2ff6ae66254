package com.ixtavio.chinesemusic.fulloffline;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
	@Before
	public void setUp()
	{
		Host.start();
	}

	@Test
	public void tappingATrackPlaysIt() throws Exception
	{
		Audio574161 screen = Robolectric.buildActivity(Audio574161.class).setup().get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(480, 800);
		list.layout(0, 0, 480, 800);
		list.getChildAt(1).performClick();
		Host.await(() -> Host.audio.isPlaying());
		assertEquals("C5 tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}
}
