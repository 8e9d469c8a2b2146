/*
 * Releasing any mouse button on the minimize label asks the shared BrowserPopup to minimize.
 */
package com.obrorix;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import com.obrorix.diagnostics.BrowserPopup;

/**
 * Listener to minimize browser.
 *
 */
final class MinimizeListener extends MouseAdapter {

    private CardReaderApplet applet;

    MinimizeListener(CardReaderApplet parent) {
        super();
        this.applet = parent;
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
        BrowserPopup.getInstance().minimize();
    }
}
