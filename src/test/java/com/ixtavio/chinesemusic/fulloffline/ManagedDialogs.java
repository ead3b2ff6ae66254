package com.ixtavio.chinesemusic.fulloffline;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's own ShadowActivity keeps dialogs apart from the Activity: its removeDialog does
 * not dismiss and nothing is saved across recreation. This one lets Activity's own managed
 * dialogs run, as on a device (set for every test in robolectric.properties).
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity
{
	@RealObject
	private Activity real;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args)
	{
		return reflector(Direct.class, real).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void removeDialog(int id)
	{
		reflector(Direct.class, real).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Direct
	{
		@org.robolectric.util.reflector.Direct
		boolean showDialog(int id, Bundle args);

		@org.robolectric.util.reflector.Direct
		void removeDialog(int id);
	}
}
