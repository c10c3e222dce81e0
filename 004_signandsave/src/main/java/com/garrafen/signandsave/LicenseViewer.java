/*
 * Shows a read-only dialog reporting what the license manager found: the entitlements seen, the
 * evaluations that failed with their reasons, and each license file with its load result plus the
 * directories searched. The text is rebuilt from LicenseManager every time visibility changes, so
 * each opening reflects the current state. Components and layout are built in initComponents, and
 * the OK button only hides the dialog.
 */
package com.garrafen.signandsave;

import com.garrafen.licenses.Entitlement;
import com.garrafen.licenses.LicenseEvaluation;
import com.garrafen.licenses.LicenseFile;
import com.garrafen.licenses.LicenseManager;
import com.garrafen.signandsave.resources.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class LicenseViewer extends javax.swing.JDialog {

    /**
     * Creates new form LicenseViewer
     */
    public LicenseViewer() {
        // If the platform look and feel cannot be applied, the failure is ignored and Swing's
        // default stays in use.
        try {
            javax.swing.UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (ClassNotFoundException | InstantiationException |
                IllegalAccessException | UnsupportedLookAndFeelException ex) {}
        // icon.png is resolved relative to the package of the Resources class.
        setIconImage(new ImageIcon(Resources.class.getResource("icon.png")).getImage());
        // The panes must exist before loadLicenses writes to them, which first happens when the
        // dialog is shown.
        initComponents();
        // A null argument centers the dialog on screen, using the size pack set in initComponents.
        setLocationRelativeTo(null);
    }

    /**
     * Builds three texts in one pass over the loaded licenses, then assigns them to the three
     * panes.
     */
    private void loadLicenses() {
        StringBuilder licensesFoundBuilder = new StringBuilder();
        StringBuilder entitlementsGrantedBuilder = new StringBuilder();
        StringBuilder entitlementsFailedBuilder = new StringBuilder();

        // Keeps the first entitlement met for each type, taken from every evaluation of every
        // loaded license and compared with equals on getType. Later ones with the same type are
        // dropped, so each type is listed once with the value of its first occurrence.
        List<Entitlement> seenEntitlements = new ArrayList<>();

        for (LicenseFile nextLicense : LicenseManager.getLicenses()) {
            licensesFoundBuilder.append(nextLicense.getPath()).append('\n');
            // A file that did not load adds only its path and error, with no entitlements or
            // failures.
            if (nextLicense.isLoaded()) {
                licensesFoundBuilder.append("----Loaded Successfully\n");
                for (LicenseEvaluation nextEvaluation : nextLicense.getEvaluations()) {
                    for (Entitlement nextEntitlement : nextEvaluation.getEntitlements()) {
                        boolean alreadySeen = false;
                        for (Entitlement next : seenEntitlements) {
                            if (next.getType().equals(nextEntitlement.getType())) {
                                alreadySeen = true;
                            }
                        }
                        if (!alreadySeen) {
                            seenEntitlements.add(nextEntitlement);
                        }
                    }
                    // A failed evaluation lists the entitlements its assignment would grant, then
                    // each reason on its own indented line.
                    if (!nextEvaluation.isValid()) {
                        entitlementsFailedBuilder.append("Possible Entitlements (assignment ").append(nextEvaluation.getAssignment().getId()).append("): ");
                        for (Entitlement nextEntitlement : nextEvaluation.getAssignment().getEntitlements()) {
                            entitlementsFailedBuilder.append(nextEntitlement.getType()).append(" (").append(nextEntitlement.getValue()).append(") ");
                        }
                        entitlementsFailedBuilder.append("\n");
                        for (String nextReason : nextEvaluation.getReasons()) {
                            entitlementsFailedBuilder.append("    --").append(nextReason).append("\n");
                        }
                    }
                }
            }
            else {
                licensesFoundBuilder.append("----Failed to load: ").append(nextLicense.getError()).append('\n');
            }
        }

        for (Entitlement nextEntitlement : seenEntitlements) {
            entitlementsGrantedBuilder.append("Entitlement: ").append(nextEntitlement.getType()).append(" (").append(nextEntitlement.getValue()).append(")").append("\n");
            entitlementsGrantedBuilder.append(nextEntitlement.getTypeDescription());
            entitlementsGrantedBuilder.append("\n\n");
        }

        // Appended after the file list so the search path follows it in the same pane.
        licensesFoundBuilder.append("\nLicense file search path:\n");
        for (File nextLocation : LicenseManager.getLicensePath()) {
            licensesFoundBuilder.append("----").append(nextLocation.getAbsolutePath()).append("\n");
        }

        entitlementsGranted.setText(entitlementsGrantedBuilder.toString());
        entitlementsFailed.setText(entitlementsFailedBuilder.toString());
        licensesFound.setText(licensesFoundBuilder.toString());
        // Resetting the caret after setText scrolls each pane back to the top.
        entitlementsGranted.setCaretPosition(0);
        entitlementsFailed.setCaretPosition(0);
        licensesFound.setCaretPosition(0);
    }

    /**
     * loadLicenses runs after the super call on hiding as well as showing, so the panes are
     * refilled from LicenseManager at every change, including when OK hides the dialog.
     */
    public void setVisible(boolean isVisible) {
        super.setVisible(isVisible);
        loadLicenses();
    }

    /**
     * Creates the labels, read-only text panes and OK button with their bundle text and stacks
     * them vertically. Each label sits above its scroll pane (96, 109 and 81 pixels high), and the
     * 89-pixel button sits at the right. Only the three panes are kept as fields; every other
     * component is local.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        JLabel entitlementsGrantedLabel = new JLabel();
	JLabel entitlementsFailedLabel = new JLabel();
	JScrollPane jScrollPane1 = new JScrollPane();
	entitlementsFailed = new JTextPane();
	JLabel licensesFoundLabel = new JLabel();
	JScrollPane jScrollPane2 = new JScrollPane();
	licensesFound = new JTextPane();
	JButton okButton = new JButton();
	JScrollPane jScrollPane4 = new JScrollPane();
	entitlementsGranted = new JTextPane();
	// All visible strings come from this bundle; a missing key throws MissingResourceException
	// while the dialog is built.
	ResourceBundle bundle = ResourceBundle.getBundle("com/garrafen/signandsave/intl/Strings"); // NOI18N
	setTitle(bundle.getString("LicenseViewer.title.text")); // NOI18N
	setResizable(false);
	entitlementsGrantedLabel.setText(bundle.getString("LicenseViewer.entitlementsGrantedLabel.text")); // NOI18N
	entitlementsFailedLabel.setText(bundle.getString("LicenseViewer.entitlementsFailedLabel.text")); // NOI18N
	entitlementsFailed.setEditable(false);
	jScrollPane1.setViewportView(entitlementsFailed);
	licensesFoundLabel.setText(bundle.getString("LicenseViewer.licensesFoundLabel.text")); // NOI18N
	licensesFound.setEditable(false);
	jScrollPane2.setViewportView(licensesFound);
	okButton.setText(bundle.getString("LicenseViewer.okButton.text")); // NOI18N
	okButton.addActionListener(event -> okButtonActionPerformed());
	entitlementsGranted.setEditable(false);
	jScrollPane4.setViewportView(entitlementsGranted);
	javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
	getContentPane().setLayout(layout);
	layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
		.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jScrollPane4).addComponent(jScrollPane2).addComponent(jScrollPane1).addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup().addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(entitlementsGrantedLabel).addComponent(entitlementsFailedLabel).addComponent(licensesFoundLabel)).addGap(0, 275, Short.MAX_VALUE)).addGroup(layout.createSequentialGroup().addGap(0, 0, Short.MAX_VALUE).addComponent(okButton, javax.swing.GroupLayout.PREFERRED_SIZE, 89, javax.swing.GroupLayout.PREFERRED_SIZE))).addContainerGap()));
	layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(entitlementsGrantedLabel).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(jScrollPane4, javax.swing.GroupLayout.PREFERRED_SIZE, 96, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(entitlementsFailedLabel).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 109, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(licensesFoundLabel).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE, 81, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup().addComponent(okButton)).addContainerGap(-1, Short.MAX_VALUE)));
	pack();
    }//GEN-END:initComponents

    /**
     * Hiding goes through the overridden setVisible, so it reloads the panes as well.
     */
    private void okButtonActionPerformed() {//GEN-FIRST:event_okButtonActionPerformed
        setVisible(false);
    }//GEN-LAST:event_okButtonActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JTextPane entitlementsFailed;
    private JTextPane entitlementsGranted;
    private JTextPane licensesFound;
    // End of variables declaration//GEN-END:variables
}
