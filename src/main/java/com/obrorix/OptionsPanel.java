/*
 * Builds a settings and information panel with a browser-popup option, version and Java runtime
 * details, and one checkbox per card reader name. The constructor first creates and lays out the
 * fixed components in initComponents, then fills in values from the application object, colours
 * old Java versions red and adds the reader checkboxes. Changes do not go through this class
 * itself: the listener classes it creates hold the panel and reach the application through its
 * package-visible app field when an event fires. The OK button closes the enclosing window, and
 * the send-logs button asks for confirmation first.
 */
package com.obrorix;

import com.obrorix.diagnostics.CardUtils;
import com.obrorix.diagnostics.LoggerFactory;
import com.obrorix.diagnostics.MessageBundle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class OptionsPanel extends JPanel {

	/**
	 * Package-visible so the listener classes in this package can log through it.
	 */
	static final Logger log = LoggerFactory.getLogger(OptionsPanel.class.getName());
	
	/**
	 * Read by the listeners at event time, not at creation; it is assigned after initComponents,
	 * which only registers them.
	 */
	CardReaderCore app;
    /**
     * Creates new form OptionsPanel
     */
    public OptionsPanel(CardReaderCore app, List<String> readers) {
        // Must run first: every component field used below is created there.
        initComponents();
        this.app = app;

        String jver = System.getProperty("java.version");
        
        // Calling setSelected in code fires no ActionEvent, so BrowserPopupListener is not
        // triggered by this initial value.
        browserPopupBox.setSelected(app.browserPopup);

        versionValue.setText(CardReaderCore.version);
        javaValue.setText(jver);
        // mark lines of old java runtimes
        try {
        	// Expects the 1.x.y_z form: "1.6.0_20" gives major 6, update 0, level 20 and is marked
        	// red; "1.8.0_292" gives major 8 and keeps its default colour.
        	String[] jslices = jver.split("\\.");
	        int jmajorVer = Integer.parseInt(jslices[1]);
	        String[] splitUpdate = jslices[2].split("_");
	        int jmUpdVer = Integer.parseInt(splitUpdate[0]);
	        // Throws for versions without an underscore part, such as "11.0.2", where this index
	        // is missing; the catch then leaves the label uncoloured.
	        int jUpdateLevel = Integer.parseInt(splitUpdate[1]);
	        // Red means a major version below 6, or exactly 6 with update 0 and a level under 24.
	        if (jmajorVer < 6
	        		|| (jmajorVer == 6 && jmUpdVer == 0 && jUpdateLevel < 24)) {
	        	javaValue.setForeground(Color.RED);
	        }
        } catch (Exception anyex) {
        	// ignore
        }
        
        // The vertical box stacks the checkboxes one per row inside readersPanel, which the
        // 80-pixel-high scroll pane wraps.
        javax.swing.Box containerPanel = Box.createVerticalBox();
        containerPanel.setAlignmentY(JComponent.TOP_ALIGNMENT);
        // Each row takes the panel's preferred width at this point and is 15 pixels tall.
        Dimension size = new Dimension(
                readersPanel.getPreferredSize().width, 15);

        for (String reader : readers) {
            JCheckBox check = new JCheckBox(reader);
            check.setPreferredSize(size);
            // Checked means the reader is not ignored; the state is set before the listener is
            // attached, so building the list ignores or unignores nothing.
            check.setSelected(!app.isIgnored(reader));

            check.addItemListener(new ReaderToggleListener(this));

            containerPanel.add(check);
        }
        readersPanel.add(containerPanel);

        // On other systems the popup option stays visible but cannot be changed.
        if (!CardUtils.isWindows()) {
            browserPopupBox.setEnabled(false);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // All components are created before any styling or layout, since the layout code below
        // refers to every one of them.
        nameLabel = new JLabel();
        versionLabel = new JLabel();
        javaLabel = new JLabel();
        readersLabel = new JLabel();
        versionValue = new JLabel();
        javaValue = new JLabel();
        browserPopupBox = new JCheckBox();
        topSeparator = new JSeparator();
        optionsTab = new JLabel();
        bottomSeparator = new JSeparator();
        infosTab = new JLabel();
        okButton = new JButton();
        titleLabel = new JLabel();
        sendLogsButton = new JButton();
        readersScroll = new JScrollPane();
        readersPanel = new JPanel();

        // Font style 1 is Font.BOLD; headings use 24 point and row labels 13 point.
        nameLabel.setFont(new Font("Tahoma", 1, 24)); // NOI18N
        nameLabel.setHorizontalAlignment(SwingConstants.CENTER);
        nameLabel.setText("Loyalty Operator");

        versionLabel.setFont(new Font("Tahoma", 1, 13)); // NOI18N
        // Texts come from MessageBundle keys, except the name label and the OK button, which use
        // fixed strings.
        versionLabel.setText(MessageBundle.getMessage("config.info.version")); //NOI18N

        javaLabel.setFont(new Font("Tahoma", 1, 13)); // NOI18N
        javaLabel.setText(MessageBundle.getMessage("config.info.java")); //NOI18N

        readersLabel.setFont(new Font("Tahoma", 1, 13)); // NOI18N
        readersLabel.setText(MessageBundle.getMessage("config.info.readers")); //NOI18N

        browserPopupBox.setText(
                MessageBundle.getMessage("config.option.browserPopup")); // NOI18N
        browserPopupBox.setToolTipText(
                MessageBundle.getMessage("config.option.browserPopup.tip")
                ); // NOI18N
        browserPopupBox.setHorizontalAlignment(SwingConstants.LEFT);
        // Each listener gets the panel itself, not the app, because app is still unset while this
        // method runs.
        browserPopupBox.addActionListener(new BrowserPopupListener(this));

        optionsTab.setText(MessageBundle.getMessage("config.tab.options")); // NOI18N

        infosTab.setText(MessageBundle.getMessage("config.tab.infos")); // NOI18N

        okButton.setText("OK");
        // Clicking OK disposes of whatever window contains this panel.
        okButton.addActionListener(new CloseWindowListener(this));

        titleLabel.setFont(new Font("Tahoma", 1, 24)); // NOI18N
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        titleLabel.setText(MessageBundle.getMessage("config.title")); // NOI18N

        sendLogsButton.setText(MessageBundle.getMessage("config.sendLogs")); // NOI18N
        // Shows a confirmation dialog before asking the application to report its logs.
        sendLogsButton.addActionListener(new SendLogsListener(this));

        readersScroll.setBorder(null);

        // The constructor adds a single vertical box here, so readers still appear one per line
        // despite LINE_AXIS.
        readersPanel.setLayout(new BoxLayout(readersPanel, BoxLayout.LINE_AXIS));
        readersScroll.setViewportView(readersPanel);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Title and name span the full width; below them a right-aligned block holds the tab
        // labels, the separators (533 wide), the popup checkbox, a label column and a value column
        // 44 pixels apart, and a button row with a 97-pixel OK button and a 132-pixel gap before
        // send-logs.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(titleLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(nameLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(GroupLayout.Alignment.TRAILING, layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                .addComponent(infosTab)
                                .addComponent(optionsTab)
                                .addComponent(bottomSeparator, GroupLayout.PREFERRED_SIZE, 533, GroupLayout.PREFERRED_SIZE)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                    .addComponent(browserPopupBox, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(topSeparator, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 531, Short.MAX_VALUE))
                                .addGroup(layout.createSequentialGroup()
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(versionLabel)
                                        .addComponent(javaLabel)
                                        .addComponent(readersLabel))
                                    .addGap(44, 44, 44)
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(readersScroll)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                            .addComponent(versionValue, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                            .addComponent(javaValue, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))))
                            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 97, GroupLayout.PREFERRED_SIZE)
                                .addGap(132, 132, 132)
                                .addComponent(sendLogsButton)))))
            .addContainerGap())
        );
        // Top to bottom: name, title, options heading, separator, popup checkbox, infos heading,
        // separator, version row, Java row, readers row, then the buttons; the gap above the
        // buttons starts at 17 pixels and grows to take any extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(nameLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(titleLabel, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
                .addGap(31, 31, 31)
                .addComponent(optionsTab)
                .addGap(3, 3, 3)
                .addComponent(topSeparator, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(browserPopupBox)
                .addGap(18, 18, 18)
                .addComponent(infosTab)
                .addGap(3, 3, 3)
                .addComponent(bottomSeparator, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addGap(1, 1, 1)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(versionLabel)
                    .addComponent(versionValue, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE))
                .addGap(7, 7, 7)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(javaLabel)
                    .addComponent(javaValue, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(readersLabel)
                    .addComponent(readersScroll, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 17, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(sendLogsButton)
                    .addComponent(okButton))
                .addContainerGap())
        );

        // Gives screen readers the same localized text as the visible readers label.
        javax.accessibility.AccessibleContext accessContext = readersLabel.getAccessibleContext();
        accessContext.setAccessibleName(MessageBundle.getMessage("config.info.readers")); //NOI18N
    }// </editor-fold>//GEN-END:initComponents
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JCheckBox browserPopupBox;
    private JLabel infosTab;
    private JLabel javaLabel;
    /**
     * Shows the running Java version; the constructor turns it red for old runtimes.
     */
    private JLabel javaValue;
    private JSeparator bottomSeparator;
    private JButton okButton;
    private JLabel nameLabel;
    private JLabel optionsTab;
    /**
     * Holds the constructor's vertical box of reader checkboxes and is the scroll pane's view.
     */
    private JPanel readersPanel;
    private JScrollPane readersScroll;
    private JLabel readersLabel;
    private JButton sendLogsButton;
    private JSeparator topSeparator;
    private JLabel titleLabel;
    private JLabel versionLabel;
    private JLabel versionValue;
    // End of variables declaration//GEN-END:variables
}
