/**
 * Opens all packages to reflection; java.logging serves LicenseManager's logging.
 */
open module LicenseLib {
    requires java.logging;
}
