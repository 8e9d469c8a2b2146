/*
 * Asks the user to confirm, then has the application report its logs and shows an information
 * message once that call returns.
 */
package com.obrorix;

import com.obrorix.diagnostics.MessageBundle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class SendLogsListener implements ActionListener {

    private OptionsPanel owner;

    SendLogsListener(OptionsPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        // Confirm if log sending is appropriate
        int choice = JOptionPane.showConfirmDialog(
                owner,
                MessageBundle.getMessage("config.dialog.confirmMsg"),
                MessageBundle.getMessage("config.sendLogs"),
                JOptionPane.OK_CANCEL_OPTION);
        
        // An OK_CANCEL_OPTION dialog returns OK_OPTION, which equals YES_OPTION; choosing Cancel
        // or closing the dialog sends nothing.
        if (choice == JOptionPane.YES_OPTION) {
        	// The information message follows only after this call returns without throwing.
        	owner.app.reportLog();
        	
        	// display confirmation text in a popup
        	JOptionPane.showMessageDialog(
                    owner,
                    MessageBundle.getMessage("config.dialog.logSendMsg"),
                    MessageBundle.getMessage("config.sendLogs"),
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
