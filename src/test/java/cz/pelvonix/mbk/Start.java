/*
 * Prints each bridge answer instead of asserting, so a run shows the whole flow. The order
 * matters: measure only finds a device that was advertised after scan, and result only has a value
 * after connect has run the exchange.
 */
package cz.pelvonix.mbk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.Config;
import org.apache.cordova.ExposedJsApi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.pelvonix.MeasuringDevice;

/**
 * Starts MBK as Android would (mvn -q test -Dtest=Start), then does what the start page does:
 * through Cordova's bridge it scans, lists the devices, measures with the measuring-device
 * stand-in, reads the result and prints it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView view = (WebView) activity.findViewById(100);
		System.out.println("MBK loaded " + shadowOf(view).getLastLoadedUrl());

		// cordova.js: the bridge secret, then each call as cordova.exec makes it
		JsPromptResult prompt = new JsPromptResult(result -> { });
		shadowOf(view).getWebChromeClient().onJsPrompt(view, Config.getStartUrl(), "", "gap_init:0", prompt);
		int secret = Integer.parseInt(prompt.getStringResult());
		// _cordovaNative is the name under which Cordova adds its bridge to the WebView.
		ExposedJsApi bridge = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");

		BluetoothAdapter adapter = MainActivity.getBleManager().getAdapter();
		shadowOf(adapter).setEnabled(true);
		MeasuringDevice device = new MeasuringDevice(adapter, "00:11:22:33:44:55", "MBK", "2.1");
		device.measurement = "12.345";

		// exec answers with the messages waiting for the page, each carrying its callback ID, so
		// MbkNative1 to MbkNative5 tell the answers apart.
		System.out.println("scan: " + bridge.exec(secret, "MbkNative", "scan", "MbkNative1", "[]"));
		device.advertise(adapter);
		System.out.println("devices: " + bridge.exec(secret, "MbkNative", "devices", "MbkNative2", "[]"));
		System.out.println("measure: " + bridge.exec(secret, "MbkNative", "measure", "MbkNative3", "[\"00:11:22:33:44:55\"]"));
		// Must follow measure, whose connectGatt call is the one that connect accepts.
		device.connect();
		System.out.println("result: " + bridge.exec(secret, "MbkNative", "result", "MbkNative4", "[]"));
		System.out.println("print: " + bridge.exec(secret, "MbkNative", "print", "MbkNative5", "[\"<p>12.345</p>\"]"));
		// print starts PrintActivity instead of printing itself, so the run ends by naming the
		// activity that was started.
		System.out.println("started " + shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
