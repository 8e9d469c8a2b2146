/*
 * A background thread started by BrowserPopup that makes sure the popup executable is in the temp
 * folder. It downloads the file when it is missing or when its size differs from the server's
 * Content-Length. It sets the owner's exePath whenever a usable file is found, which showPopup and
 * minimize then read.
 */
package com.obrorix.diagnostics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;

final class PopupLoader extends Thread {

	private BrowserPopup owner;

	PopupLoader(BrowserPopup owner) {
		this.owner = owner;
	}

	/**
	 * Downloads the executable into the temp folder unless a copy
	 * of the same size is already there.
	 */
	@Override
	public final void run() {
		try {
			BrowserPopup.logger.log(Level.FINE, "Start loadPopupExe thread...");
			
			String urlStr = "https://www.examplecorp.example/support/files/BrowserPopup.exe";
			InputStream is;
			FileOutputStream fos;
			
			URL u = new URL(urlStr);
			
			File f = new File(owner.defaultPath);
			// An existing file is marked usable before the size check.
			if (f.exists()) {
				owner.exePath = owner.defaultPath;
			}
			
			BrowserPopup.logger.log(Level.FINE, "Local file size:  {0}", f.length());
			BrowserPopup.logger.log(Level.FINE, "Online file size: {0}",
    					u.openConnection().getContentLength());
			
			URLConnection uc = u.openConnection();

			//if it is already downloaded don't do it again
			if (!f.exists() 
					|| (uc.getContentLength() > 0 && f.length() != uc.getContentLength())) {
				BrowserPopup.logger.log(Level.FINE, "BrowserPopup.exe needed.");
				URL url = new URL(urlStr);
				is = url.openStream();
				// both streams are closed on an error too
				try (is) {
					fos = new FileOutputStream(new File(owner.defaultPath));
					try (fos) {
						int c;
						while ((c = is.read()) != -1) {
							fos.write(c);
						}
					}
				}
				// Reached only when the copy completes; on an exception, exePath keeps any earlier
				// value.
				owner.exePath = owner.defaultPath;
				BrowserPopup.logger.log(Level.INFO, "File created on temp folder: {0}",
    					owner.defaultPath);
			}
			else {
				BrowserPopup.logger.log(Level.FINE, "BrowserPopup.exe exists already and is up to date: {0}",
    					owner.defaultPath);
			}

			BrowserPopup.logger.log(Level.FINE, "...End loadPopupExe thread.");
		} catch (Exception ex) {
			BrowserPopup.logger.log(Level.WARNING, "Unable to load BrowserPopup.exe", ex);
		}
		
	}
	
}
