package cz.pelvonix;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

public class PrintHelper {

	private static Context _context;
	private static String _html;
	private static WebView _webView;

	/**
	 * Loads the HTML into a WebView and, once the page has loaded, hands it to createWebPrintJob.
	 */
	public void convertHtmlToPdf(Context context, String html){
		_html = html;
		_context = context;
		_webView = new WebView(context);
		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				createWebPrintJob(view);
			}
		});
		_webView.loadData(Base64.encodeToString(_html.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/HTML", "base64");
	}

	/**
	 * Needs _context, which is set by convertHtmlToPdf. Before that call the static field is null.
	 */
	private void createWebPrintJob(WebView webview) {

		// Get a PrintManager instance
		PrintManager printManager = (PrintManager) _context.getSystemService(Context.PRINT_SERVICE);

		// Get a print adapter instance
		PrintDocumentAdapter printAdapter = webview.createPrintDocumentAdapter();
		// Create a print job with name and adapter instance
		String jobName = "MBC";

		printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
		return;

	}


}
