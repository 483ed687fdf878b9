package cz.pelvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cz.pelvonix.mbk.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingPrintManager.class)
public class PrintHelperTest {

	@Test
	public void convertHtmlToPdfPrintsTheHtmlOnceLoaded() throws Exception {
		MainActivity activity = Plugin.start();
		RecordingPrintManager.jobs.clear();

		new PrintHelper().convertHtmlToPdf(activity, "<p>12.345</p>");

		Field field = PrintHelper.class.getDeclaredField("_webView");
		field.setAccessible(true);
		WebView view = (WebView) field.get(null);
		assertEquals("<p>12.345</p>", shadowOf(view).getLastLoadData().data);
		assertTrue(RecordingPrintManager.jobs.isEmpty());
		shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
		assertEquals("MBC", RecordingPrintManager.jobs.get(0));
	}
}
