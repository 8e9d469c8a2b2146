/*
 * Turns checkbox changes in the reader popup into ignore-list edits, using the item's text as the
 * terminal name.
 */
package com.obrorix;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;

/**
 * Listener to select readers from popup
 *
 */
final class ReaderSelectionListener implements ItemListener {

    private CardReaderApplet applet;

    ReaderSelectionListener(CardReaderApplet applet) {
        this.applet = applet;
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
        JCheckBoxMenuItem cb;
        cb = (JCheckBoxMenuItem) e.getItemSelectable();
        // Unchecked ignores and checked restores; each call rescans readers and saves the list,
        // and does nothing when the name is already in that state.
        if (e.getStateChange() == ItemEvent.DESELECTED) {
            this.applet.cardReader.ignoreReader(cb.getText());
        } else {
            this.applet.cardReader.unignoreReader(cb.getText());
        }
    }
}
