/*
 * Loads the HTML stored in MbkNative.CurrentHtmlToPrint into the layout's WebView and, once the
 * page finishes loading, opens the system print flow for it under the job name "MBC". The HTML is
 * passed as base64, so characters such as '#' or '%' are not read as URL syntax. The print path
 * uses the WebView's own PrintDocumentAdapter rather than the inner MbcPrintDocumentAdapter, whose
 * overrides are empty.
 */
package cz.pelvonix.mbk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

import cz.pelvonix.MbkNative;

public class PrintActivity extends Activity {
	/**
	 * Cleared after the first print job. createWebPrintJob reads this field rather than its
	 * parameter.
	 */
	private WebView _webView;
	private String _styleString = "/*toto je ccs pro klasicke zobrazeni a printonly tedy neni videt*/\n.printonly{\n    display:block;\n    visibility:visible;\n}\n\n.titleresulttab {\ndisplay: block;\nvisibility: visible;\noverflow: hidden;\npadding-bottom: 10px;\nfont-weight: bold;\nfont-size: 22px;\n}\n\n.printonly img {\nwidth: 689px;\nheight: 68px;\nmargin: -17px 0 1px -4px;\n}\n\ndiv#reticleFrame {\nmargin: -15px 0 5px 16px !important;\n}\n\n.screenonly{\n    display:none;\n    visibility:collapse;\n}\n\n\n.categ-title{\n    font-weight:bold;\n    font-size:22px;\n}\n\n.info-calc \n{\n    min-height:1px;\n    border:1px solid black;\n    padding: 10px 10px 0;\n    width:600px;\n    text-align:left;\n    overflow:hidden;\n    margin-bottom:7px;\n    }\n    \n    .info-calc p, .info-calc span, .info-calc label,  .info-calc div\n{\n   font-size:14px;\n    }\n    \n    \n    .calc-cell\n    {\n      \n    width:100%;\n    text-align:left; \n    overflow:hidden;\n        \n        }\n        \n        \n    .info-calc .calc-cell > div\n{\n    \n    width:200px;\n    padding-bottom:8px;\n    display:block;\n    float:left;\n      overflow:hidden;\n    \n    }\n    \n        .info-calc .calc-cell > div+div\n{\n    \n    width:300px;\n    padding-bottom:8px;\n    display:block;\n    float:left;\n      overflow:hidden;\n    \n    }\n    \n    .zoomslider \n    {\n        display:none;\n        visibility:collapse;\n        }\n        \n        \n        \n        .reticle-frame \n        {\n            min-height:1px;\n            overflow:hidden;\n            \n            }\n            \n            #reticleContainer \n            {\n                min-height:400px;\n                min-width:400px;\n                overflow:hidden;\n                display:block;\n                }\n                \n                \n                ";   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The print layout must contain a WebView with id webView; otherwise findViewById returns
		// null and setWebViewClient throws.
		setContentView(R.layout.print);
		
		_webView = findViewById(R.id.webView);
		
		_webView.setWebViewClient(new WebViewClient() {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            // Returning false lets the WebView load the URL itself.
	            return false; // then it is not handled by default action
	        }
	       @Override
	       public void onPageFinished(WebView view, String url) {
		       
		       createWebPrintJob(view);
		       // Clearing the field after the first job means any later onPageFinished call
		       // reaches a null _webView inside createWebPrintJob. The catch there swallows the
		       // exception, so at most one job is started.
		       _webView = null;
	       }
	       
	       @Override
		   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		        Log.i("WEB_VIEW_TEST", "error code:" + errorCode);
		        super.onReceivedError(view, errorCode, description, failingUrl);
		    }
	    });
		
		 // Enables JavaScript and file and content access before the HTML loads, so scripts and
		 // local resources in the page can run and load.
		 final WebSettings webSettings = _webView.getSettings();
	     webSettings.setJavaScriptEnabled(true);
	     webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
	     webSettings.setAllowContentAccess(true);
	     webSettings.setAllowFileAccess(true);
	     webSettings.setAllowFileAccessFromFileURLs(true);
	     webSettings.setAllowUniversalAccessFromFileURLs(true);
	     webSettings.setLoadsImagesAutomatically(true);
	     // CurrentHtmlToPrint must be set before this activity starts; a null value throws here.
	     // The text is encoded as UTF-8 and then base64 without padding.
	     _webView.loadData(Base64.encodeToString(MbkNative.CurrentHtmlToPrint.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/HTML", "base64");
	}
	

	private void createWebPrintJob(WebView webView) {

		// Any exception, including a missing print service, is swallowed, so the user gets no job
		// and no message.
		try {
			PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);

			// Get a print adapter instance
			PrintDocumentAdapter printAdapter = _webView.createPrintDocumentAdapter();
			// Create a print job with name and adapter instance
			String jobName = "MBC";
			// Default attributes leave paper size and other choices to the system print dialog.
			printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());

		}
		catch (Exception ex) {
		}
	}

	/**
	 * An inner class, so each instance also holds a reference to the enclosing activity.
	 */
	public class MbcPrintDocumentAdapter extends PrintDocumentAdapter {

		/**
		 * Stored by the constructor; neither override reads it.
		 */
		Context context;

		public MbcPrintDocumentAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Empty body: it computes no layout and never calls the callback.
		 */
		public void onLayout(PrintAttributes oldAttibutes, PrintAttributes newAttibutes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {

		}

		/**
		 * Empty body: it writes no pages and never calls the callback.
		 */
		public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {

		}
	}
}
