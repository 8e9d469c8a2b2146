package com.obrorix.diagnostics;

import com.obrorix.CardReaderCore;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class downloads a Windows executable which shows a browser popup,
 * and runs it to show the popup or to minimize the window.
 * 
 *
 */
public class BrowserPopup {

	static final Logger logger = LoggerFactory.getLogger(BrowserPopup.class.getName());
	
	private static BrowserPopup instance = null;
	
	// Full path of the exe file in the temp folder.
	String defaultPath;
	// Full path of the exe file, set once the file exists.
	String exePath = null;

	private BrowserPopup() {
		defaultPath = System.getProperty("java.io.tmpdir") + "BrowserPopup.exe";
	}
	
	public static BrowserPopup getInstance() {
		if(instance == null) {
			instance = new BrowserPopup();
		}
		return instance;
	}
	
	public final boolean prepare() {
		if (CardUtils.isWindows() == false && CardReaderCore.getInstance().isApplet()) {
			logger.log(Level.INFO, "Not Windows OS.");
			return false;
		}
		//Runs in a separate thread and updates exePath.
		if(startDownload() == false) {
			logger.log(Level.WARNING, "Unable to load the exe file.");
			return false;
		}
		return true;
	}
	
	public final void showPopup(String windowName) {
		if (exePath != null) {
			logger.log(Level.INFO, "!Exe Popup!");
			try {
				String window = windowName;
				if(window == null || window.length() <= 5) {
					window = "Loyalty";
				}
				if (exePath != null) {
					String cmd = exePath + " " + "\"" + window + "\" " + (CardReaderCore.getInstance().isApplet() ? "FALSE" : "TRUE");
					CommandRunner runner = new CommandRunner(cmd);
					runner.setLogStdout(true);
					int ret = runner.run(false);
					if(ret < 0) {
						logger.log(Level.SEVERE, "Unable to use BrowserPopup.exe, code={0}", ret);
					}
				}
			}
			catch(Throwable ex) {
				logger.log(Level.SEVERE, "Error when using BrowserPopup.exe " + ex.toString(), ex);
			}
		} else {
			logger.log(Level.INFO, "No exe for browser popup");
		}
	}
	
	public final void minimize() {
		if (exePath != null) {
			logger.log(Level.INFO, "!Exe Minimize!");
			try {
				String cmd = exePath + " " + "minimize";
				CommandRunner runner = new CommandRunner(cmd);
				runner.setLogStdout(true);
				int ret = runner.run(false);
				if(ret < 0) {
					logger.log(Level.SEVERE, "Unable to minimize window, code={0}", ret);
				}
			}
			catch(Throwable ex) {
				logger.log(Level.SEVERE, "Error when minimizing window " + ex.toString(), ex);
			}
		} else {
			logger.log(Level.INFO, "No exe for minimizing");
		}
	}
	
	private boolean startDownload() {
		boolean OK = false;
		try {
			PopupLoader loader = new PopupLoader(this);
			loader.start();
			OK = true;
		}
		catch(Exception ex) {
			logger.log(Level.SEVERE, "Thread error", ex);
		}
		return OK;
	}
	
	
}
