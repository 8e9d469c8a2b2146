/*
 * Passes card reads, reader state and errors from Java to JavaScript functions of a browser page
 * through the JSObject window given at construction. Public methods build an argument array and go
 * through invokeSafely, which calls invoke. A JSException there is logged and, unless it was
 * caused by an interruption and has no message, is turned into a report by reportError.
 * reportError sends an HTML-formatted cause chain to the page's "error" function. Each method
 * returns true only when its JavaScript call threw no JSException.
 */
package com.obrorix.diagnostics;

import com.obrorix.CardReaderCore;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class JsBridge {
	
	private static final Logger logger = LoggerFactory.getLogger(JsBridge.class.getName());
	
	private JSObject window;
	
	public JsBridge(JSObject window) {
		this.window = window;
	}

	public final boolean sendCard(String fct, String url, String serialNumber, String cardNumber, Boolean[] mobileFlags, String hostId, Map extra) {

		if (fct == null) {
			// Default JS function
            fct = "badgage";
        }

		// Non-null extra values as a JSON object string
		String otherValues = null;
		// Builds JSON text such as {"a":"x","b":"y"}, escaping backslashes before quotes and
		// skipping null values, so a map holding only nulls gives "{}"; values are cast to String.
		if(extra != null && extra.size() > 0) {
			String sep = "";
			otherValues = "{";
			Iterator itr = extra.keySet().iterator();
			while(itr.hasNext()) {
				String key = (String) itr.next();
				if(extra.get(key) != null) {
					otherValues += sep + "\"" + key + "\":\"" + ((String) extra.get(key)).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
					sep = ",";
				}
			}
			otherValues += "}";
			logger.log(Level.FINE, "Other values: {0}", otherValues);
		}
		
		String mobileFlagsStr = null;
		// Example: {TRUE, null, FALSE} gives "true,null,false"; a null or empty array leaves null.
		if (mobileFlags != null && mobileFlags.length > 0) {
			mobileFlagsStr = "";
			for(int i = 0; i < mobileFlags.length; i++) {
				mobileFlagsStr += (i == 0 ? "" : ",");
				mobileFlagsStr += (mobileFlags[i] == null ? "null" : mobileFlags[i].toString());
			}
		}

		// The JavaScript function receives these six values positionally, so their order must
		// match its parameters.
		return invokeSafely(fct, new Object[] { url, serialNumber, cardNumber, mobileFlagsStr, hostId, otherValues });
	}


	public final boolean reportNoReader() {
		// invoke evaluates this text because no arguments are passed, so the parentheses are
		// needed.
		String fct = "noPcscReader()";
		return invokeSafely(fct, null);
	}


	public final boolean notifyCardReaderState(int value) {
		return invokeSafely("cardReaderState", new Object[] {Integer.toString(value)});
	}
	
	public final boolean activateReader() {
		String fct = "activatePcscReader()";
		return invokeSafely(fct, null);
	}
	
	public final boolean minimizeBrowser(boolean on) {
		boolean OK = false;
		try {
			// Unlike invokeSafely, a JSException here is neither logged nor reported; only false
			// is returned.
			invoke("browserMinimize", new Object[] {on});
			OK = true;
		} catch (JSException ex) {}
		return OK;
	}
	

	public final boolean reportError(Exception ex) {
		boolean OK = false;
		
		try {
			String text = "";
			Throwable e = ex;
			// Follows the cause chain, adding each throwable's class, message and stack frames as
			// HTML lines.
			while(e != null) {
				text += e.getClass().getName() + ": " + e.getMessage() + "<br>";
				StackTraceElement[] stack = e.getStackTrace();
				for(int i = 0; i < stack.length; i++) {
					text += "&nbsp;&nbsp;" + stack[i] + "<br>";
				}
				e = e.getCause();
			}
			logger.severe(ex.getMessage());
			invoke("error", new Object[] {text, System.getProperty("java.version"), CardReaderCore.version});
			OK = true;
		} catch (JSException ex2) {
			logger.log(Level.SEVERE, "Error on Javascript. Maybe javascript is forbidden on the web browser.", ex2);
		}

		return OK;
	}

	// Evaluates the function text when there are no arguments, else calls it by name.
	private void invoke(String fct, Object[] args) {
		logger.log(Level.FINE, "js method: {0}", fct);
		if(args == null) {
			window.eval(fct);
		} else {
			window.call(fct, args);
		}
	}

	private boolean invokeSafely(String fct, Object[] args) {
		boolean OK = false;
		try {
			invoke(fct, args);
			OK = true;
		} catch (JSException ex) {
			logger.warning(ex.getMessage());
			if(ex.getCause() instanceof InterruptedException && ex.getMessage() == null) {
				// The JS exception is only logged and otherwise ignored:
				logger.warning("JSException ignored");
			} else {
				// Reports the error in a JS popup:
				StringBuilder buf = new StringBuilder();
				buf.append(ex.getMessage());
				buf.append(" - method=").append(fct).append("(");
				if(args != null) {
					for(Object arg : args) {
						buf.append(" ").append(arg == null ? "null" : arg.toString()).append(", ");
					}
				}
				buf.append(")");
				// Wrapping ex as the cause puts its own trace after this message in the report.
				this.reportError(new Exception(buf.toString(), ex));
			}
		}
		return OK;
	}
	
}
