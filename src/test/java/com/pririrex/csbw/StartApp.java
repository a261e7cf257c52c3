/*
 * Resolves the app's launcher activity through the package manager, runs it through Robolectric's
 * full start-up, then forces a fixed pixel layout on its decor view before reading it. The same
 * laid-out view tree is both walked for texts and drawn into the bitmap, so the layout step has to
 * come before both.
 */
package com.pririrex.csbw;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command (see README): launches the manifest's launcher activity in Robolectric as
 * Android would, on a 1080x1920 phone screen, prints the texts on the screen and saves a screenshot to
 * target/screen-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
			.queryIntentActivities(launcher, 0);
		// Takes the first match; with no launcher activity in the manifest the list is empty and
		// get(0) throws.
		Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		// setup() drives create, start, postCreate, resume and visible, so the content view is
		// attached before it is measured.
		Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
		// Runs work the activity posted while starting, so its effects show in the texts and
		// screenshot.
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		// 360x640 dp at xxhdpi's factor of 3 gives 1080x1920 px; EXACTLY imposes that size
		// whatever the views request.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		System.out.println("Screen " + cls.getSimpleName() + ":");
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Relative to the working directory; if target does not exist, FileOutputStream throws
		// FileNotFoundException.
		File out = new File("target/screen-main.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}


	private static void printTexts(View view)
	{
		// A hidden or gone view skips its whole subtree, so texts in an invisible container are
		// not printed.
		if (view.getVisibility() != View.VISIBLE) return;
		// Subclasses such as Button and EditText are TextViews too, so their texts print as well.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
