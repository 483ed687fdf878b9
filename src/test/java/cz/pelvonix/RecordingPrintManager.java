/*
 * Replaces PrintManager.print in tests that name this class in @Config, recording each job's name
 * in a static list instead of printing.
 */
package cz.pelvonix;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test shadow: Robolectric has no PrintManager shadow, so this one records the names of print jobs. */
@Implements(PrintManager.class)
public class RecordingPrintManager {

	/**
	 * Static, so entries survive from one test to the next until a test clears them.
	 */
	public static final List<String> jobs = new ArrayList<String>();

	@Implementation
	protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
		jobs.add(printJobName);
		return null;
	}
}
