/*
 * Works out how many days of use remain for two products on this machine. It scans the licenses
 * that LicenseManager loaded and matches their network-adapter restrictions against the local MAC
 * addresses. A full license bound to a local adapter counts as unlimited; otherwise trial
 * assignments bound to a local adapter give the days until their latest not-after date. Results
 * live in two static counters, computed once and reused until clearCache resets the valid flag on
 * the shared instance.
 */
package com.garrafen.signandsave;

import com.garrafen.licenses.LicenseEvaluation;
import com.garrafen.licenses.LicenseFile;
import com.garrafen.licenses.LicenseManager;
import com.garrafen.licenses.NetworkAdapterRestriction;
import com.garrafen.licenses.Restriction;
import com.garrafen.licenses.TimeRestriction;
import com.garrafen.signandsave.portalaccess.MacAddressInfo;
import com.garrafen.signandsave.portalaccess.MacAddresses;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Logger;

public class LicenseUtility {

    private static LicenseUtility instance = new LicenseUtility();

    public static LicenseUtility getInstance() {
        return instance;
    }

    private static final Logger LOGGER = Logger.getLogger(LicenseUtility.class.getName());

    private boolean licensed = false;

    public static final int ENTITLEMENT_TOUCH_SIGNING = 1;
    public static final int ENTITLEMENT_MSIGN = 2;

    private static final String ENTITLEMENT_TOUCH_SIGNING_STRING = "mouse_signing";
    private static final String ENTITLEMENT_MSIGN_STRING = "msign_desktop";
    private static final String LICENSE_TOUCH_SIGNING_TRIAL_NAME = "Sign and Save Touch Signing Trial";
    private static final String LICENSE_TOUCH_SIGNING_NAME = "Sign and Save Touch Signing";
    private static final String LICENSE_MSIGN = "mSign Desktop";
    private static final String LICENSE_MSIGN_TRIAL = "mSign Desktop Trial";

    /**
     * When true, touchDays and msignDays hold a computed result, and the public lookup skips the
     * scan.
     */
    private boolean valid = false;
    /**
     * Starts at Integer.MIN_VALUE and changes only when a scan finds a matching license:
     * Integer.MAX_VALUE for a full license, otherwise whole trial days left, negative once
     * expired.
     */
    private static int touchDays = Integer.MIN_VALUE;
    private static int msignDays = Integer.MIN_VALUE;

    /**
     * Returns the cached count for ENTITLEMENT_TOUCH_SIGNING or ENTITLEMENT_MSIGN, and
     * Integer.MIN_VALUE for any other mode. On the first call, or after clearCache, it runs the
     * scan, marks the cache valid and calls itself once, so the recursion is one level deep.
     */
    public int getLicenseDaysRemaining(int launchMode) {
        if (valid) {
            int returnValue = Integer.MIN_VALUE;
            if (launchMode == ENTITLEMENT_TOUCH_SIGNING) {
                returnValue = touchDays;
            }
            else if (launchMode == ENTITLEMENT_MSIGN) {
                returnValue = msignDays;
            }
            return returnValue;
        }
        else {
            getLicenseDaysRemaining();
            valid = true;
            return getLicenseDaysRemaining(launchMode);
        }
    }

    /**
     * Each evaluation is routed by its license name, compared case-insensitively, to one of four
     * branches. Full-license branches need just one networkadapter restriction with a local MAC.
     * Trial branches collect the assignment ids that have a local MAC and, from every time
     * restriction, the not-after date keyed by assignment id.
     */
    private void getLicenseDaysRemaining() {

        HashSet<String> localMacs = getLocalMacs();

        boolean foundLegitTouchSigning = false;
        boolean foundLegitMsign = false;
        HashSet<Integer> touchTrialAssignments = new HashSet<>();
        HashSet<Integer> msignTrialAssignments = new HashSet<>();
        // Shared by both trial kinds and keyed by assignment id. Time restrictions are recorded
        // whether or not their assignment's MAC is local, and a later entry with the same id
        // replaces an earlier one.
        HashMap<Integer, Date> notAfter = new HashMap<>();

        for (LicenseFile nextLicense : LicenseManager.getLicenses()) {
            for (LicenseEvaluation nextEvaluation : nextLicense.getEvaluations()) {
                if (LICENSE_TOUCH_SIGNING_NAME.equalsIgnoreCase(nextEvaluation.getAssignment().getLicense().getName())) {
                    // Check to see if we have a legit license that matches the system
                    for (Restriction nextRestriction : nextEvaluation.getAssignment().getRestrictions()) {
                        if ("networkadapter".equalsIgnoreCase(nextRestriction.getType())) {
                            NetworkAdapterRestriction nar = (NetworkAdapterRestriction) nextRestriction;
                            if (localMacs.contains(nar.getMacAddress())) {
                                // This license is legit
                                foundLegitTouchSigning = true;
                                // Leaves only the restriction loop; later evaluations are still
                                // scanned.
                                break;
                            }
                        }
                    }
                }
                else if (!foundLegitTouchSigning && LICENSE_TOUCH_SIGNING_TRIAL_NAME.equalsIgnoreCase(nextEvaluation.getAssignment().getLicense().getName())) {
                    // Find the time restriction check the mac addresses for the trial
                    for (Restriction nextRestriction : nextEvaluation.getAssignment().getRestrictions()) {
                        if ("networkadapter".equalsIgnoreCase(nextRestriction.getType())) {
                            NetworkAdapterRestriction nar = (NetworkAdapterRestriction) nextRestriction;
                            if (localMacs.contains(nar.getMacAddress())) {
                                touchTrialAssignments.add(nar.getAssignmentId());
                            }
                        }
                        else if ("time".equalsIgnoreCase(nextRestriction.getType())) {
                            TimeRestriction tr = (TimeRestriction) nextRestriction;
                            notAfter.put(tr.getAssignmentId(), tr.getNotAfter());
                        }
                    }
                }
                else if (!foundLegitMsign && LICENSE_MSIGN.equalsIgnoreCase(nextEvaluation.getAssignment().getLicense().getName())) {
                    // Check for a valid msign desktop license
                    for (Restriction nextRestriction : nextEvaluation.getAssignment().getRestrictions()) {
                        if ("networkadapter".equalsIgnoreCase(nextRestriction.getType())) {
                            NetworkAdapterRestriction nar = (NetworkAdapterRestriction) nextRestriction;
                            if (localMacs.contains(nar.getMacAddress())) {
                                // This license is legit
                                foundLegitMsign = true;
                                break;
                            }
                        }
                    }
                }
                else if (LICENSE_MSIGN_TRIAL.equalsIgnoreCase(nextEvaluation.getAssignment().getLicense().getName())) {
                    for (Restriction nextRestriction : nextEvaluation.getAssignment().getRestrictions()) {
                        if ("networkadapter".equalsIgnoreCase(nextRestriction.getType())) {
                            NetworkAdapterRestriction nar = (NetworkAdapterRestriction) nextRestriction;
                            if (localMacs.contains(nar.getMacAddress())) {
                                msignTrialAssignments.add(nar.getAssignmentId());
                            }
                        }
                        else if ("time".equalsIgnoreCase(nextRestriction.getType())) {
                            TimeRestriction tr = (TimeRestriction) nextRestriction;
                            notAfter.put(tr.getAssignmentId(), tr.getNotAfter());
                        }
                    }
                }
            }
        }

        // A full license takes precedence over any trial; if neither is found the counter is left
        // as it was.
        if (foundLegitTouchSigning) {
            touchDays = Integer.MAX_VALUE;
        }
        else if (!touchTrialAssignments.isEmpty()) {
            // Starts at the epoch so any real date is later. If no trial assignment has a time
            // restriction, the date stays at the epoch and gives a large negative count.
            Date latestNotAfter = new Date(0);
            for (Integer a : touchTrialAssignments) {
                Date lastDate = notAfter.get(a);
                if (lastDate != null) {
                    if (lastDate.after(latestNotAfter)) {
                        latestNotAfter = lastDate;
                    }
                }
            }
            Date today = new Date();
            // Milliseconds are turned into whole days, truncated toward zero. So 10.5 days ahead
            // gives 10, 1.5 days past gives -1, and anything under a day either side gives 0.
            touchDays = (int) ((latestNotAfter.getTime() - today.getTime()) / (24 * 60 * 60 * 1000));
        }

        if (foundLegitMsign) {
            msignDays = Integer.MAX_VALUE;
        }
        else if (!msignTrialAssignments.isEmpty()) {
            Date latestNotAfter = new Date(0);
            for (Integer a : msignTrialAssignments) {
                Date lastDate = notAfter.get(a);
                if (lastDate != null) {
                    if (lastDate.after(latestNotAfter)) {
                        latestNotAfter = lastDate;
                    }
                }
            }
            Date today = new Date();
            msignDays = (int) ((latestNotAfter.getTime() - today.getTime()) / (24 * 60 * 60 * 1000));
        }
    }

    private HashSet<String> getLocalMacs() {
        MacAddresses macAddressTool = new MacAddresses();
        HashSet<MacAddressInfo> localMacInfo = macAddressTool.getSetOfMacInfo();
        HashSet<String> macs = new HashSet<>();
        for (MacAddressInfo nextMacInfo : localMacInfo) {
            macs.add(nextMacInfo.GetMacAddress());
        }
        return macs;
    }

    /**
     * Only marks the cache stale so the next lookup rescans; the counters themselves keep their
     * values.
     */
    public static void clearCache() {
        instance.valid = false;
    }
}
