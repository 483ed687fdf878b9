/*
 * Checks that PrintHelper.convertHtmlToPdf loads the HTML into its WebView as base64 and prints
 * it, as job MBC, only after the page has finished loading.
 */
package cz.pelvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import cz.pelvonix.mbk.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingPrintManager.class)
public class PrintHelperTest {

	@Test
	public void convertHtmlToPdfPrintsTheHtmlOnceLoaded() throws Exception {
		MainActivity activity = Plugin.start();
		RecordingPrintManager.jobs.clear();

		new PrintHelper().convertHtmlToPdf(activity, "<p style=\"color:#000\">12.345 %</p>");

		// _webView is a private static field of PrintHelper, so it is read by reflection with a
		// null instance.
		Field field = PrintHelper.class.getDeclaredField("_webView");
		field.setAccessible(true);
		WebView view = (WebView) field.get(null);
		ShadowWebView.LoadData load = shadowOf(view).getLastLoadData();
		assertEquals("base64", load.encoding);
		assertEquals("<p style=\"color:#000\">12.345 %</p>", new String(Base64.decode(load.data, Base64.DEFAULT), StandardCharsets.UTF_8));
		assertTrue(RecordingPrintManager.jobs.isEmpty());
		// The shadow WebView never finishes a load by itself, so the test fires the client's
		// callback.
		shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
		assertEquals("MBC", RecordingPrintManager.jobs.get(0));
	}
}
