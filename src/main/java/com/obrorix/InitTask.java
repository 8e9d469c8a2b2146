/*
 * Builds the applet's Swing widgets and lays them out on the event-dispatch thread, run through
 * EventQueue.invokeAndWait from CardReaderApplet.init(). It fills the applet's package-visible
 * fields readerMenu, logScroll, logArea, minimizeLabel and statusIcon, which start(), appendLog()
 * and setStatus() use later, so init must finish before the applet starts. The mouse listeners
 * added here pass clicks to MinimizeListener and StatusIconListener.
 */
package com.obrorix;

import com.obrorix.diagnostics.MessageBundle;

import java.awt.Color;
import java.awt.Cursor;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

final class InitTask implements Runnable {

    private CardReaderApplet applet;

    InitTask(CardReaderApplet applet) {

        this.applet = applet;

    }

    @Override
    public final void run() {

        //<editor-fold defaultstate="collapsed" desc="init main components">
        this.applet.readerMenu = new JPopupMenu();
        this.applet.logScroll = new JScrollPane();
        this.applet.logArea = new JTextArea();
        this.applet.minimizeLabel = new JLabel();
        this.applet.statusIcon = new JLabel();

        // Read-only display, since appendLog replaces the whole text on each entry; 5 rows by 20
        // columns is only the preferred size, and the layout decides the shown area.
        this.applet.logArea.setEditable(false);
        this.applet.logArea.setColumns(20);
        this.applet.logArea.setRows(5);
        this.applet.logScroll.setViewportView(this.applet.logArea);

        this.applet.minimizeLabel.setBackground(new Color(255, 255, 255));
        this.applet.minimizeLabel.setIcon(new ImageIcon(this.applet.getClass().getResource("/img/minim.png"))); // NOI18N
        this.applet.minimizeLabel.setText(MessageBundle.getMessage("config.option.minimize"));
        this.applet.minimizeLabel.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        this.applet.minimizeLabel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        this.applet.minimizeLabel.setFocusable(false);
        this.applet.minimizeLabel.setName(""); // NOI18N
        this.applet.minimizeLabel.setOpaque(true);
        this.applet.minimizeLabel.addMouseListener(new MinimizeListener(this.applet));

        this.applet.statusIcon.setBackground(new Color(255, 255, 255));
        // Starts on the readerKO icon, matching the applet's initial status of 1, so a first
        // setStatus(1, ...) only changes the tooltip.
        this.applet.statusIcon.setIcon(new ImageIcon(this.applet.getClass().getResource("/img/readerKO.png"))); // NOI18N
        this.applet.statusIcon.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        this.applet.statusIcon.setFocusable(false);
        this.applet.statusIcon.addMouseListener(new StatusIconListener(this.applet));

        //</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="Prepare layout">
        final GroupLayout layout = new GroupLayout(this.applet.getContentPane());
        this.applet.getContentPane().setLayout(layout);
        // Horizontally the top row holds the status icon, an 18-pixel gap, the minimize label
        // fixed at 137 pixels and a gap from 0 to 366 pixels that may stretch; below it the log
        // scroll pane spans the width between container gaps.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout
                .createSequentialGroup().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout
                    .createSequentialGroup().addComponent(this.applet.statusIcon).addGap(18, 18, 18).addComponent(this.applet.minimizeLabel,
                    GroupLayout.PREFERRED_SIZE, 137, GroupLayout.PREFERRED_SIZE).addGap(0, 366, Short.MAX_VALUE)).addGroup(GroupLayout.Alignment.TRAILING,
                    layout.createSequentialGroup().addContainerGap().addComponent(this.applet.logScroll))).addContainerGap()));
        // Vertically the icon and label share one row, then a related gap, then the log pane with
        // a preferred height of 307 pixels that grows with the applet.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addGroup(layout
                .createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(this.applet.statusIcon).addComponent(this.applet.minimizeLabel)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(this.applet.logScroll,
                GroupLayout.DEFAULT_SIZE, 307, Short.MAX_VALUE).addContainerGap()));

        //</editor-fold>
        this.applet.getContentPane().setBackground(Color.white);
    }
}
