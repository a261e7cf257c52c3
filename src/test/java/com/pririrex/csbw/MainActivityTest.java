package com.pririrex.csbw;

import android.view.View;

import com.pririrex.csbw.classes.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void applicationStartsAndMainScreenShowsItsButtons()
	{
		assertTrue(RuntimeEnvironment.getApplication() instanceof CsbwApplication);
		assertNotNull(PrefManager.getInstance());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int id : new int[] {R.id.appearance, R.id.settings, R.id.getPro, R.id.btnMore}) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		assertEquals(activity.getString(R.string.app_title), activity.getSupportActionBar().getTitle());
	}
}
