/*
 * Logs errors under the tag KLog, prefixed with the class, method and line of a frame taken from
 * the current stack trace.
 */
package kitchen;

import android.util.Log;

public class KLog {
	
	public static void e(String message)  {
		Log.e("KLog", "_\n      at "+ _getMethodName(4) +":\n      " + message);
	}
	
	public static void e(Exception e)  {
		Log.e("KLog", "_\n      at "+ _getMethodName(4) +":\n      " + e.getMessage());
	}
	
	private static String _getMethodName(final int depth) {
	    final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
	    // The fixed depth counts from the top of the trace, so calling this helper through any
	    // extra method reports a different frame.
	    final StackTraceElement element = ste[depth];
	    return element.getClassName() + "." + element.getMethodName() + "()[#" + element.getLineNumber() + "]";
	}
}
