/*
 * Resolves the package's launcher activity through the package manager, loads that class by name,
 * and runs it through Robolectric's full setup. Every row of the list is then built through the
 * adapter and its text and time lines are printed. The decor view is drawn into an ARGB bitmap of
 * its own size and saved as a PNG at quality 100.
 */
package com.elralin.funtimer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elralin.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app in Robolectric as the phone's launcher would, prints the timer list
 * and saves a screenshot to target/screenshot.png. Not part of the suite; run it with
 * mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		Host.install();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(Const.kPackageName);
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		ListView list = activity.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built straight from the adapter with no recycled view, so rows the
			// ListView has not laid out are printed too.
			View row = adapter.getView(i, null, list);
			System.out.println(((TextView) row.findViewById(R.id.textLine)).getText() + "  "
					+ ((TextView) row.findViewById(R.id.timeLine)).getText());
		}

		View window = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}
