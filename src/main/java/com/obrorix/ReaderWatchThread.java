package com.obrorix;

import java.util.logging.Level;

/**
 * Thread for reader new instances detection.
 *
 */
final class ReaderWatchThread extends Thread {

    private CardReaderCore owner;

    /**
     * Default constructor, with parent.
     *
     * @param owner the parent, to use readers and log
     * @param name thread name
     */
    ReaderWatchThread(CardReaderCore owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            // Runs until the owner sets checkThread to null. The check comes after each 5 s sleep,
            // so stopping can take up to 5 s.
            while (this.owner.checkThread != null) {
                this.owner.updateReaders();
                Thread.sleep(5000);
            }
        } catch (InterruptedException ex) {
            // An interrupt ends polling at once.
            CardReaderCore.log.log(Level.SEVERE, "threadCheckNewReaders() sleep interrupted");
            return;
        }
        CardReaderCore.log.log(Level.FINE, "End thread checking reader updates");
    }
}
