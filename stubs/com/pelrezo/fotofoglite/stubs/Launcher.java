package com.pelrezo.fotofoglite.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.pelrezo.fotofoglite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the home screen: starts the activity that the manifest names as the launcher,
 * lets the renderer stand-in draw for a few seconds, then picks Save from the app's menu and
 * prints where the picture went. Robolectric removes its folders when it ends, so the picture is
 * copied to target/ too. Run it with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		FramePump.run(activity, Integer.getInteger("seconds", 3) * 1000);
		shadowOf(activity).clickMenuItem(R.id.menu_save);

		File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				.listFiles();
		if (saved == null || saved.length == 0)
			throw new AssertionError("Save wrote no picture");
		File copy = new File("target", saved[0].getName()).getAbsoluteFile();
		Files.copy(saved[0].toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.out.println("Saved " + saved[0] + "\nCopy: " + copy);
	}
}
