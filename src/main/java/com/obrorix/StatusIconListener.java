/*
 * Handles clicks on the status icon: a right-click builds a popup of current readers with
 * checkboxes for ignoring them, while any other button rescans readers and opens the modal options
 * dialog.
 */
package com.obrorix;

import com.obrorix.diagnostics.CardUtils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JCheckBoxMenuItem;

/**
 * Listener to click on icon applet. It will show reader list or refresh list of
 * readers.
 *
 */
final class StatusIconListener extends MouseAdapter {

    private CardReaderApplet applet;

    StatusIconListener(CardReaderApplet applet) {
        super();
        this.applet = applet;
    }

    @Override
    public final void mouseReleased(MouseEvent e) {

        CardReaderApplet.log.log(Level.FINER, "Mouse clicked, button {0}", e.getButton());

        if (e.getButton() == MouseEvent.BUTTON3) {
            try {
                JCheckBoxMenuItem readerItem;

                // delete all previous readers
                this.applet.readerMenu.removeAll();

                // update readers list
                List l = this.applet.cardReader.getReaderNames();
                Iterator it = l.iterator();
                String item;
                while (it.hasNext()) {
                    item = (String) it.next();
                    readerItem = new JCheckBoxMenuItem(item);
                    // Items can be toggled only on Windows; elsewhere they just show each reader's
                    // ignored state.
                    readerItem.setEnabled(CardUtils.isWindows());
                    // The state is set before the listener is added, so filling the menu fires no
                    // ignore or unignore call.
                    readerItem.setSelected(!this.applet.cardReader.isIgnored(item));
                    readerItem.addItemListener(new ReaderSelectionListener(this.applet));
                    this.applet.readerMenu.add(readerItem);
                }
                // With no readers the menu stays empty and is not shown.
                if (this.applet.readerMenu.getSubElements().length > 0) {
                    this.applet.readerMenu.show(e.getComponent(), e.getX(), e.getY());
                }

            } catch (Exception ex) {
                CardReaderApplet.log.log(Level.SEVERE, null, ex);
            }
        } else {

            // first reload readers
            this.applet.cardReader.refresh();

            // Comes after the refresh so the dialog lists fresh reader names; being modal, it
            // blocks here until closed.
            CardReaderApplet.showReaderDialog(this.applet.cardReader, "Loyalty Operator: Applet Java");
        }

    }
}
