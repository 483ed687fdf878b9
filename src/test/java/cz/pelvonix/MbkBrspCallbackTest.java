/*
 * Runs a whole measurement through Plugin.measure and MeasuringDevice.connect, then checks
 * MbkNative's static fields and the lines the device received.
 */
package cz.pelvonix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.pelvonix.mbk.MainActivity;

/** The rules of MbkBrspCallback that the measure job does not reach. */
@RunWith(RobolectricTestRunner.class)
public class MbkBrspCallbackTest {

	@Test
	public void withoutMeassureEnabledTheMeasurementIsDroppedButAcknowledged() throws Exception {
		MainActivity activity = Plugin.start();
		MeasuringDevice device = Plugin.measure(activity, "12.345");
		// Turned off after measure has set it but before the device connects, so the measurement
		// arrives while storing is disabled.
		MbkNative.MeassureEnabled = false;
		device.connect();

		assertEquals("", MbkNative.MeassureString);
		assertEquals("reading", MbkNative.MeassureStatus);
		// Every acknowledgement is still sent, the last one included, although nothing was stored.
		assertArrayEquals(new String[] {"$ME=?", "$DT=&", "$VE=&", "$ME=&", "$D=1-5Q?"}, device.received.toArray());
	}

	@Test
	public void anErrorLineResetsTheResultAndIsAcknowledged() throws Exception {
		MainActivity activity = Plugin.start();
		MeasuringDevice device = Plugin.measure(activity, "12.345");
		device.connect();

		// An error line that comes after the measurement has completed.
		device.send("$E=3!");

		assertEquals("nodata", MbkNative.MeassureStatus);
		assertEquals("", MbkNative.MeassureString);
		assertEquals("$E=&", device.received.get(device.received.size() - 1));
	}

	@Test
	public void brspNotReadyResetsTheResult() throws Exception {
		MainActivity activity = Plugin.start();
		MeasuringDevice device = Plugin.measure(activity, "12.345");
		device.connect();
		// This first call disconnects, which sets the BRSP state to 0, and the second call must
		// show the reset that follows.
		Plugin.call(activity, "result");

		JSONObject result = new JSONObject(Plugin.call(activity, "result").getMessage());

		assertEquals("nodata", result.getString("status"));
		assertEquals("", result.getString("value"));
	}
}
