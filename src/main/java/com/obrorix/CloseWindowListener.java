/*
 * Closes whatever window holds the clicked component by disposing of it; the options panel wires
 * this to its OK button.
 */
package com.obrorix;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

final class CloseWindowListener implements ActionListener {

    private OptionsPanel owner;

    CloseWindowListener(OptionsPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        Window dialog = SwingUtilities.windowForComponent(
        		(Component) evt.getSource());
        dialog.dispose();
    }
}
