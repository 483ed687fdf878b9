/*
 * Checks each MbkNative action through Plugin.call, which runs execute on the instance Cordova
 * registered. MeasuringDevice answers over Robolectric's Bluetooth shadows. Scan, devices and
 * measure are tested on their own, and measure and result together check the whole exchange and
 * that the connection ends afterwards.
 */
package cz.pelvonix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import cz.pelvonix.mbk.MainActivity;
import cz.pelvonix.mbk.PrintActivity;
import cz.pelvonix.mbk.R;

@RunWith(RobolectricTestRunner.class)
public class MbkNativeTest {

	/**
	 * PluginResult.getStatus returns the ordinal of its status, so results are compared with
	 * ordinals.
	 */
	private static final int OK = PluginResult.Status.OK.ordinal();

	@Test
	public void scanFindsTheDeviceOnceAndDevicesListsIt() throws Exception {
		MainActivity activity = Plugin.start();
		BluetoothAdapter adapter = MainActivity.getBleManager().getAdapter();
		// Without this the shadow adapter counts as off, and scan answers with an error instead of
		// scanning.
		shadowOf(adapter).setEnabled(true);
		MeasuringDevice device = new MeasuringDevice(adapter, Plugin.ADDRESS, "MBK", "2.1");

		assertEquals(OK, Plugin.call(activity, "scan").getStatus());
		// Advertising twice checks that the list keeps one entry per address.
		device.advertise(adapter);
		device.advertise(adapter);

		PluginResult devices = Plugin.call(activity, "devices");
		assertEquals(OK, devices.getStatus());
		JSONArray list = new JSONArray(devices.getMessage());
		assertEquals(1, list.length());
		assertEquals("MBK", list.getJSONObject(0).getString("name"));
		assertEquals(Plugin.ADDRESS, list.getJSONObject(0).getString("address"));
	}

	@Test
	public void scanWithBluetoothOffRequestsIt() throws Exception {
		MainActivity activity = Plugin.start();
		shadowOf(MainActivity.getBleManager().getAdapter()).setEnabled(false);

		// The error comes back at once; the enable request is only started on the activity, with
		// no answer yet.
		assertEquals(PluginResult.Status.ERROR.ordinal(), Plugin.call(activity, "scan").getStatus());

		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(111, request.requestCode);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
	}

	@Test
	public void measureAndResultGiveTheDevicesMeasurementThenCloseTheGatt() throws Exception {
		MainActivity activity = Plugin.start();
		MeasuringDevice device = Plugin.measure(activity, "12.345");
		// connect returns only after the main looper has run the whole exchange, so the result is
		// already complete.
		device.connect();

		JSONObject result = new JSONObject(Plugin.call(activity, "result").getMessage());

		assertEquals("result", result.getString("status"));
		assertEquals("12.345", result.getString("value"));
		// $ME=? starts the exchange, $DT=& and $VE=& acknowledge the type and version, the device
		// then sends the measurement, and $ME=& acknowledges it.
		assertArrayEquals(new String[] {"$ME=?", "$DT=&", "$VE=&", "$ME=&", "$D=1-5Q?"}, device.received.toArray());
		// result disconnected with the process flag cleared, so the callback closed the gatt.
		assertTrue(shadowOf(device.gatt).isClosed());
	}

	@Test
	public void measureOfAnUnknownDeviceFails() throws Exception {
		MainActivity activity = Plugin.start();

		// Unlike Plugin.ADDRESS, this address is never advertised in these tests.
		assertEquals(PluginResult.Status.ERROR.ordinal(), Plugin.call(activity, "measure", "66:55:44:33:22:11").getStatus());
	}

	@Test
	@Config(shadows = RecordingPrintManager.class)
	public void printShowsTheHtmlAndPrintsItOnceLoaded() throws Exception {
		MainActivity activity = Plugin.start();
		// jobs is static, so earlier tests could have left entries in it.
		RecordingPrintManager.jobs.clear();

		assertEquals(OK, Plugin.call(activity, "print", "<p style=\"color:#000\">12.345 %</p>").getStatus());

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PrintActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records startActivity, so the test builds the activity from that intent
		// itself.
		PrintActivity print = Robolectric.buildActivity(PrintActivity.class, intent).setup().get();
		WebView view = (WebView) print.findViewById(R.id.webView);
		ShadowWebView.LoadData load = shadowOf(view).getLastLoadData();
		assertEquals("base64", load.encoding);
		assertEquals("<p style=\"color:#000\">12.345 %</p>", new String(Base64.decode(load.data, Base64.DEFAULT), StandardCharsets.UTF_8));
		// The shadow WebView never finishes a load by itself, so the test calls the client's
		// onPageFinished, which is what starts the print.
		shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
		assertEquals("MBC", RecordingPrintManager.jobs.get(0));
	}
}
