/*
 * Keeps the application's ignored readers in line with the reader checkboxes, using each
 * checkbox's label as the reader name.
 */
package com.obrorix;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

final class ReaderToggleListener implements ItemListener {

    private OptionsPanel owner;

    ReaderToggleListener(OptionsPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void itemStateChanged(ItemEvent evt) {
        JCheckBox check = (JCheckBox) evt.getItemSelectable();

        // Only deselection ignores the reader; any other state change unignores it.
        if (evt.getStateChange() == ItemEvent.DESELECTED) {
            owner.app.ignoreReader(check.getText());
        } else {
            owner.app.unignoreReader(check.getText());
        }
    }
}
