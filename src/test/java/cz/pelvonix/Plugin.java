/*
 * Helpers the tests share. start builds MainActivity through its full lifecycle, and appView
 * reaches Cordova's web view by reflection. call runs one plugin action and captures its answer,
 * and measure chains scan, advertise and measure.
 */
package cz.pelvonix;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

import cz.pelvonix.mbk.MainActivity;

/** Test helper: starts MainActivity as Android would and calls MbkNative as its plugin manager holds it. */
public class Plugin {

	public static final String ADDRESS = "00:11:22:33:44:55";

	public static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	public static CordovaWebView appView(MainActivity activity) throws Exception {
		// The field is not public on CordovaActivity, so it is read through reflection.
		Field field = CordovaActivity.class.getDeclaredField("appView");
		field.setAccessible(true);
		return (CordovaWebView) field.get(activity);
	}

	/** The plugin's answer to the action. */
	public static PluginResult call(MainActivity activity, String action, Object... args) throws Exception {
		// A one-element array, because the anonymous class can only capture effectively final
		// locals; it stays null when the action sends no answer, for instance when execute returns
		// false.
		final PluginResult[] result = new PluginResult[1];
		CordovaWebView view = appView(activity);
		// execute is called directly, so a false return does not become Cordova's invalid-action
		// error here.
		view.getPluginManager().getPlugin("MbkNative").execute(action, new JSONArray(Arrays.asList(args)),
				new CallbackContext("test", view) {
					@Override
					public void sendPluginResult(PluginResult pluginResult) {
						result[0] = pluginResult;
					}
				});
		return result[0];
	}

	/** Scans, lets the device be found and starts measuring with it; the device has not connected yet. */
	public static MeasuringDevice measure(MainActivity activity, String measurement) throws Exception {
		BluetoothAdapter adapter = MainActivity.getBleManager().getAdapter();
		shadowOf(adapter).setEnabled(true);
		MeasuringDevice device = new MeasuringDevice(adapter, ADDRESS, "MBK", "2.1");
		device.measurement = measurement;
		call(activity, "scan");
		device.advertise(adapter);
		call(activity, "measure", ADDRESS);
		return device;
	}
}
