/*
 * Relays clicks on the options panel's browser-popup checkbox to the application through
 * setBrowserPopup, after logging the new checked state at FINE level.
 */
package com.obrorix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;

import javax.swing.JCheckBox;

final class BrowserPopupListener implements ActionListener {

    private OptionsPanel owner;

    BrowserPopupListener(OptionsPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
    	OptionsPanel.log.log(Level.FINE, "Option popup changed : {0}", ((JCheckBox) evt.getSource()).isSelected());
        // The event source is cast to JCheckBox, so this listener only works when registered on a
        // checkbox.
        owner.app.setBrowserPopup(((JCheckBox) evt.getSource()).isSelected());
    }
}
