/*
 * Runs one background loop per card reader: it waits for a card, logs a text summary of it,
 * optionally forwards it through JsBridge, then waits for the card's removal. Other threads steer
 * it through pauseReader, resumeReader and shutdown, which share the volatile running and paused
 * flags and use this object's monitor for wait and notify. When a reader call throws, the loop
 * asks ReaderFactory for a reader with the same terminal name, and if none comes back the thread
 * shuts itself down. An exception escaping both loops is logged, appended to the app log and
 * reported through JsBridge, which ends the thread.
 */
package com.obrorix;

import com.obrorix.reader.PixInfo;
import com.obrorix.reader.ReaderFactory;
import com.obrorix.card.AbstractCard;
import com.obrorix.card.AuthCard;
import com.obrorix.card.IdCard;
import com.obrorix.card.MobileCard;
import com.obrorix.card.RetailApiCard;
import com.obrorix.card.SimpleCard;
import com.obrorix.reader2.CardReader;
import com.obrorix.diagnostics.BrowserPopup;
import com.obrorix.diagnostics.CardUtils;
import com.obrorix.diagnostics.JsBridge;
import com.obrorix.diagnostics.LoggerFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CardReaderThread extends Thread {

	private static final Logger log = LoggerFactory
			.getLogger(CardReaderThread.class.getName());

	private final CardReaderCore app;

	/**
	 * Cleared only by shutdown; both loops test it, so clearing it ends the thread once the
	 * current cycle finishes.
	 */
	private volatile boolean running = true;

	private volatile boolean paused = false;

	/**
	 * Replaced by a fresh lookup after a reader exception, and null when that lookup fails, which
	 * ends the inner loop.
	 */
	private CardReader reader = null;

	private String readerName = "";

	/**
	 * cardReader must be non-null, since its terminal name is read at once; the host context is
	 * set here so the first waitForTarget already has it.
	 */
	public CardReaderThread(CardReaderCore application, CardReader cardReader) {
		app = application;
		reader = cardReader;
		readerName = reader.getTerminalName();
		
		reader.setContext(app.getHost());
		// Renaming is best effort: a failure is only logged and the thread keeps its default name.
		try {
	        setName("T"+reader.getReaderName());
		} catch (Exception e) {
		    log.log(Level.WARNING, "Cannot change thread name");
		}
	}

	@Override
	public void run() {
		log.fine("Thread start");
		try {
			while (running) {

				// Reached after the inner loop ended because the reader was lost; shutdown clears
				// running, so continue leaves the outer loop.
				if (reader == null) {
					log.log(Level.INFO, "Thread lost reader {0} ! Stopping...",
							readerName);
					shutdown();
					continue;
				}
				while (running && reader != null) {

					// Blocks here until resumeReader or shutdown calls notify. pauseReader cancels
					// a pending waitForTarget so the loop can reach this check. paused is read again
					// under the lock, so a resume that comes first is not waited for.
					if (paused) {
						synchronized (this) {
							log.log(Level.INFO, "Reader paused {0}", readerName);
							while (paused) {
								this.wait();
							}
							paused = false;
							log.log(Level.INFO, "Reader resumed {0}", readerName);
						}
					}

					AbstractCard card = null;
					try {

						// Local copy so this cycle keeps using one reader even if the field is
						// replaced meanwhile.
						final CardReader cr = reader;
						// A null card is only logged; the cycle still goes on to
						// waitForCardReleased below.
						if ((card = cr.waitForTarget(true)) == null) {
							log.log(Level.WARNING, "Card null...");
						} else {
							// A card without a serial number counts as unreadable: it is reported
							// to the app log and neither summarised nor forwarded.
							if (card.getSerialNumber() == null) {
									app.appendLog("Unable to read the card / NFC mobile");
							} else {
										String content = card.getDescription()
												+ " connected:\n";
										content += "\tUID: "
												+ card.getSerialNumber();
										if (card instanceof IdCard) {
											IdCard idCard = (IdCard) card;
											content += "\n\tCard number: "
													+ idCard.getNumber();
										} else if (card instanceof MobileCard) {
											MobileCard mobileCard = (MobileCard) card;
											content += "\n\tOptin SMS: "
													+ mobileCard.getCredentialsSet();
											content += "\n\tOptin Email: "
													+ mobileCard.getNfcEnabled();
											content += "\n\tOptin Courrier: "
													+ mobileCard.getSynced();
										} else if (card instanceof SimpleCard) {
											SimpleCard simpleCard = (SimpleCard) card;
											// Without MULTILINE the regex ^ matches only the start
											// of the string, so each line gets one leading tab:
											// "a\nb" becomes "\ta\n\tb".
											content += "\n" + simpleCard.toString().replaceAll("^", "\t").replaceAll("\n", "\n\t");
										} else if (card instanceof RetailApiCard) {
                                            RetailApiCard retailCard = (RetailApiCard) card;
                                            content += "\n\tMeHolder ID: " + retailCard.getIdentifier();
										}
										
										// Checked apart from the branches above, since a card of
										// any of those types may also be an AuthCard.
										if (card instanceof AuthCard) {
										    AuthCard authCard = (AuthCard) card;
										    PixInfo pix = authCard.getAccessor();
										    if (pix != null) {
										        content += "\n\tPix: " + pix.toString();
										    }
										}
										// Continuation lines get a tab plus 13 spaces, the length
										// of "Description: ", so they line up under the first line
										// of the value.
										content += "\n\tDescription: "
												+ card.getDisplayName()
														.replace("\n",
																"\n\t             ");
										log.log(Level.INFO, content);

										// Forwarding happens only when a badgage URL is set;
										// without it the card is just logged.
										if (app.badgageUrl != null) {
											String idCard = null;
											Boolean[] mobile = null;
											
											if (card instanceof IdCard) {
												IdCard aCard = (IdCard) card;
												if (aCard.getNumber() != null) {
													idCard = aCard.getNumber();
												}
											} else if (card instanceof MobileCard) {
												MobileCard aCard = (MobileCard) card;
												// Slot order is fixed as credentials set, NFC
												// enabled, synced, the same getters and order used
												// in the log text above.
												mobile = new Boolean[3];
												mobile[ 0 ] = aCard.getCredentialsSet();
												mobile[ 1 ] = aCard.getNfcEnabled();
												mobile[ 2 ] = aCard.getSynced();
											} else if (card instanceof SimpleCard) {
												idCard = null;
											}
											
											if (app.browserPopup) {
												BrowserPopup.getInstance().showPopup(app.windowName);
											}
											
											if (app.enabled) {
												java.awt.Toolkit
														.getDefaultToolkit()
														.beep();
											}
											JsBridge bridge = new JsBridge(app.getWindow());
											// idCard is non-null only for an IdCard with a number,
											// and mobile only for a MobileCard.
											bridge.sendCard(app.badgageMethod, app.badgageUrl, card.getSerialNumber(), idCard, mobile, CardUtils.getHostId(cr), card.getAttributes());
										}
									}
						}
						// Blocks until the card is taken away, so one presented card is handled
						// once.
						cr.waitForCardReleased();
						app.appendLog("Card removed");

					} catch (Exception e) {

						log.log(Level.INFO, "Exception with reader", e);
						// The card reader has been unplug ?
						reader = ReaderFactory.getReader(reader
								.getTerminalName());
						if (reader == null) {
							log.log(Level.INFO, "Lost reader {0}", readerName);
							readerName = null;
						} else {
						    reader.setContext(app.getHost());
						    log.log(Level.INFO, "OK reader {0} still available", readerName);
						}
					}

				} // while card

				try {
					// Pause before the outer loop rechecks running and the reader; an interrupt is
					// only logged.
					Thread.sleep(2000);
				} catch (InterruptedException ie) {
					log.log(Level.SEVERE,
							"CardReaderThread.run() sleep interrupted");
				}

			} // while running
		
		
		} catch (Exception e) {
			log.log(Level.SEVERE, "END OF THREAD", e);
			this.app.appendLog("Exception: " + e.getClass().getName() + " - "
					+ e.getMessage());
			JsBridge callJs = new JsBridge(this.app.getWindow());
			callJs.reportError(e);
		}
		log.fine("Thread end run()");
	}

	/**
	 * Order matters: running is cleared first, then a pending wait is cancelled and a paused
	 * thread is woken, so the loop sees running is false and leaves.
	 */
	public final void shutdown() {
		running = false;
		if (reader != null) {
			reader.cancelWait();
		}
		resumeReader();
		log.log(Level.INFO, "Stop thread {0}", this.getName());
	}

	public final CardReader getReader() {
		return reader;
	}

	public final void pauseReader() {
		if (paused == false) {
			synchronized (this) {
				paused = true;
				if (reader != null) {
					reader.cancelWait();
				}
			}
		}
	}

	public final void resumeReader() {
		if (paused == true) {
			synchronized (this) {
				paused = false;
				// Wakes the run loop blocked in its paused block; it then reads paused as false
				// and leaves its wait loop.
				this.notify();
			}
		}
	}

	public final boolean isPaused() {
		return paused;
	}
}
