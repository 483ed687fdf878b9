/*
 * Prints tag and message, tagged with the current thread id, to standard output.
 */
package cz.pelvonix;

public class MbkLog
{
		public static void d(String tag, String msg)
		{

			msg = msg + " thread:"+Thread.currentThread().getId();
			System.out.println(tag + " : " + msg);
			return;

		}
}
