/*
 * Checks what MainActivity does on start, on an activity result and on destroy, driving it through
 * Robolectric's lifecycle and reaching the plugin through Cordova's plugin manager.
 */
package cz.pelvonix.mbk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cz.pelvonix.MbkNative;
import cz.pelvonix.Plugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startLoadsTheStartPageRegistersMbkNativeAndCopiesTheDatabases() throws Exception {
		String data = "/data/data/cz.pelvonix.mbk/";
		String[] copies = {"app_database/Databases.db", "app_database/file__0/0000000000000001.db",
				"app_webview/databases/Databases.db", "app_webview/databases/file__0/1"};
		for (String copy : copies) {
			// Deleting the copies first makes the length checks below prove that this start made
			// them.
			new File(data + copy).delete();
		}
		// Android makes the data folder at install, and a new process copies the databases again
		new File(data).mkdirs();
		// _firstCreateApp is static and persists between starts in one JVM, so it is set back to
		// false to make the next start copy the databases.
		Field first = MainActivity.class.getDeclaredField("_firstCreateApp");
		first.setAccessible(true);
		first.setBoolean(null, false);

		MainActivity activity = Plugin.start();

		// The WebView must have loaded the start URL from Cordova's config.
		assertEquals(Config.getStartUrl(), shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
		assertTrue(Plugin.appView(activity).getPluginManager().getPlugin("MbkNative") instanceof MbkNative);
		for (String copy : copies) {
			assertTrue(copy, new File(data + copy).length() > 0);
		}

		// data the user saved stays when a new process starts
		File saved = new File(data + copies[1]);
		Files.write(saved.toPath(), "saved".getBytes());
		// Reset again so the second start goes through the copying path, which must leave existing
		// files untouched.
		first.setBoolean(null, false);
		Plugin.start();
		assertEquals("saved", new String(Files.readAllBytes(saved.toPath())));
	}

	@Test
	public void activityResultReachesThePluginAndRequest111AsksForCoarseLocation() throws Exception {
		MainActivity activity = Plugin.start();
		final Intent[] received = new Intent[1];
		Intent picked = new Intent();
		((MbkNative) Plugin.appView(activity).getPluginManager().getPlugin("MbkNative")).cordova
				.setActivityResultCallback(new CordovaPlugin() {
					@Override
					public void onActivityResult(int requestCode, int resultCode, Intent intent) {
						received[0] = intent;
					}
				});

		// A code other than 111 must reach the registered plugin with the same intent.
		activity.onActivityResult(7, Activity.RESULT_OK, picked);
		assertSame(picked, received[0]);

		// 111 is the code that MbkNative's scan uses when Bluetooth is off.
		activity.onActivityResult(111, Activity.RESULT_OK, null);

		assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void destroyLoadsABlankPage() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		WebView view = (WebView) controller.get().findViewById(100);

		// destroy runs onDestroy, which must clear the WebView by loading about:blank.
		controller.destroy();

		assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
	}
}
