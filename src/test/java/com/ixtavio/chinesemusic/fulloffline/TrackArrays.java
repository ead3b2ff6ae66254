package com.ixtavio.chinesemusic.fulloffline;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * A screen's track arrays as a build of the app with remote tracks would ship them: the screen and
 * its manager read them as their own (set for every test in robolectric.properties; Host.start
 * empties it).
 */
@Implements(Resources.class)
public class TrackArrays extends ShadowResources
{
	private static final Map<Integer, String[]> arrays = new HashMap<>();

	@RealObject
	private Resources real;

	/** The screen's arrays hold these tracks, each { file, title, description, type }. */
	static void set(String screen, String[]... tracks)
	{
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		String[] kinds = { "files", "titles", "descriptions", "types" };
		for (int kind = 0; kind < kinds.length; kind++)
		{
			String[] column = new String[tracks.length];
			for (int i = 0; i < tracks.length; i++)
				column[i] = tracks[i][kind];
			arrays.put(resources.getIdentifier(screen + "_track_" + kinds[kind], "array",
					RuntimeEnvironment.getApplication().getPackageName()), column);
		}
	}

	static void clear()
	{
		arrays.clear();
	}

	@Implementation
	protected String[] getStringArray(int id)
	{
		String[] array = arrays.get(id);
		return (array != null ? array.clone() : reflector(Direct.class, real).getStringArray(id));
	}

	@ForType(Resources.class)
	interface Direct
	{
		@org.robolectric.util.reflector.Direct
		String[] getStringArray(int id);
	}
}
