/*
 * Tests LicenseUtility and LicenseViewer against a licence file that LicenseManager loads but
 * fails to verify. Before each test, a file with arbitrary content is written into a temporary
 * directory, and the system property license.path is pointed at that directory. The LicenseUtility
 * cache is then cleared. The first test checks that every entitlement reports Integer.MIN_VALUE
 * days. The second walks the viewer's Swing tree to read its text panes and close it through its
 * OK button.
 */
package com.garrafen.signandsave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.garrafen.licenses.LicenseManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence check and the viewer, with a licence file on the search path that the licence
 * library refuses.
 */
class LicenseUtilityTest {
    @TempDir
    Path dir;
    Path license;

    @BeforeEach
    void licenseFileOnTheSearchPath() throws IOException {
        license = Files.write(dir.resolve("signandsave.lic"), "any content".getBytes());
        // This is a JVM-wide property, so clearSearchPath removes it after each test so that it
        // cannot reach other tests.
        System.setProperty("license.path", dir.toString());
        LicenseUtility.clearCache();
    }

    @AfterEach
    void clearSearchPath() {
        System.clearProperty("license.path");
    }

    @Test
    void aRefusedLicenseGivesNoDays() {
        // Confirms the precondition that the only file on the path was refused, so the day counts
        // below come from a failed load.
        assertFalse(LicenseManager.getLicenses().get(0).isLoaded());
        LicenseUtility licenses = LicenseUtility.getInstance();
        assertEquals(Integer.MIN_VALUE, licenses.getLicenseDaysRemaining(LicenseUtility.ENTITLEMENT_TOUCH_SIGNING));
        assertEquals(Integer.MIN_VALUE, licenses.getLicenseDaysRemaining(LicenseUtility.ENTITLEMENT_MSIGN));
        // The unknown entitlement 99 also yields Integer.MIN_VALUE.
        assertEquals(Integer.MIN_VALUE, licenses.getLicenseDaysRemaining(99));
    }

    /**
     * Searches depth first and checks each child before descending into it, so a container that
     * matches is collected along with its matching descendants.
     */
    static <T> List<T> components(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                components((Container) child, type, found);
        }
        return found;
    }

    @Test
    void viewerShowsEachLicenseFileAndTheSearchPath() throws IOException {
        // The test is skipped rather than failed when there is no display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        LicenseViewer viewer = new LicenseViewer();
        viewer.setVisible(true);
        List<String> panes = new ArrayList<>();
        for (JTextPane pane : components(viewer, JTextPane.class, new ArrayList<>()))
            panes.add(pane.getText());
        // The file appears under its real path (links resolved) but the search path under its
        // absolute path. remove drops one exact match, and on failure the message lists every
        // pane's text.
        assertTrue(panes.remove(license.toRealPath() + "\n----Failed to load: License signature could not be verified.\n"
                + "\nLicense file search path:\n----" + dir.toAbsolutePath() + "\n"), panes.toString());
        // Exactly two other panes must remain, both empty, so the viewer holds three text panes in
        // all.
        assertEquals(Arrays.asList("", ""), panes);

        for (JButton button : components(viewer, JButton.class, new ArrayList<>()))
            if ("OK".equals(button.getText()))
                button.doClick();
        // Clicking OK must hide the viewer, and dispose then releases it.
        assertFalse(viewer.isVisible());
        viewer.dispose();
    }
}
