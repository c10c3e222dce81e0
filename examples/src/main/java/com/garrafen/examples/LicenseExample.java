/*
 * Prints the days remaining for both entitlements, then builds and shows the licence viewer on the
 * Swing event thread. The main thread blocks on a latch until the viewer is hidden, then ends the
 * process.
 */
package com.garrafen.examples;

import com.garrafen.signandsave.LicenseUtility;
import com.garrafen.signandsave.LicenseViewer;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

/**
 * Prints the days remaining for both entitlements, then shows the licence viewer until it is
 * closed.
 */
public class LicenseExample {
	public static void main(String[] args) throws Exception {
		LicenseUtility licenses = LicenseUtility.getInstance();
		System.out.println("Touch signing days remaining: " + licenses.getLicenseDaysRemaining(LicenseUtility.ENTITLEMENT_TOUCH_SIGNING));
		System.out.println("mSign days remaining: " + licenses.getLicenseDaysRemaining(LicenseUtility.ENTITLEMENT_MSIGN));

		CountDownLatch closed = new CountDownLatch(1);
		SwingUtilities.invokeAndWait(() -> {
			LicenseViewer viewer = new LicenseViewer();
			viewer.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentHidden(ComponentEvent e) {
					// The latch starts at 1, so the first hide releases main.
					closed.countDown();
				}
			});
			viewer.setVisible(true);
		});
		closed.await();
		// Needed because the AWT threads that Swing started would otherwise keep the JVM running
		// after main returns.
		System.exit(0);
	}
}
