/*
 * Holds one immutable snapshot of a device's report types, coordinate modes, display, digitizer,
 * calibration and card-reader properties, plus reserved integer slots, and renders it as a labeled
 * multi-line text dump. Two int fields, supportedReports and coordinateModes, are bitmasks tested
 * against the public flag constants, both in toString and in the is...Supported helpers. displayId
 * and cardReader are numeric codes that toString maps back to constant names, and cardReader is
 * decoded a second time as a bitmask. Every field is final and set once by the private
 * constructor; the class itself offers no public constructor or setters, and each getter returns
 * the stored value unchanged.
 */
package com.garrafen.proscript;

public class Capabilities {
    /**
     * Each report flag occupies its own bit, so several combine with bitwise OR; for example
     * HID|PEN gives 5, which toString prints as 0x0005 followed by two flag lines.
     */
    public static final int SUPPORTED_REPORTS_HID       = 1;
    public static final int SUPPORTED_REPORTS_MOUSE     = 2;
    public static final int SUPPORTED_REPORTS_PEN       = 4;
    public static final int SUPPORTED_REPORTS_TOUCH     = 8;
    public static final int SUPPORTED_REPORTS_KEYBOARD  = 16;

    /**
     * These coordinate-mode flags reuse the bit values 1 to 8 in a separate space, so they are
     * meaningful only against coordinateModes; tested against supportedReports,
     * SUPPORTED_BUFFERING (2) would match the mouse bit instead.
     */
    public static final int SUPPORTED_STREAMING = 1;
    public static final int SUPPORTED_BUFFERING = 2;
    public static final int SUPPORTED_COMPRESSION = 4;
    public static final int SUPPORTED_THROTTLING =  8;

    // Display types
    public static final int DISPLAY_TYPE_NONE = 0;
    /**
     * Display types are whole codes, not bits: toString compares displayId for equality, and any
     * value outside 0 to 2 prints as UNKNOWN followed by the number.
     */
    public static final int DISPLAY_TYPE_240X64_1X5_BLACKWHITE = 1;
    public static final int DISPLAY_TYPE_240X64_1X5_GRAYSCALE = 2;

    /**
     * The older card-reader values are whole codes that toString's first cardReader switch matches
     * by equality; 131 has no single bit of its own.
     */
    @Deprecated
    public static final int GARRAFEN_CARDREADER_NONE = 0;
    @Deprecated
    public static final int GARRAFEN_CARDREADER_HID = 1;
    @Deprecated
    public static final int GARRAFEN_CARDREADER_KEYBOARD_BASIC = 2;
    @Deprecated
    public static final int GARRAFEN_CARDREADER_KEYBOARD_PREAMBLE = 3;
    @Deprecated
    public static final int GARRAFEN_CARDREADER_INTERCHANGEABLE = 131;

    /**
     * These are bit flags read from the same cardReader field. Their values 1 and 2 coincide with
     * the deprecated HID and KEYBOARD_BASIC codes, and 131 equals 128|2|1, so the deprecated
     * interchangeable code decodes to all three flags.
     */
    public static final int GARRAFEN_MAG_CARDREADER_HID = 1;
    public static final int GARRAFEN_MAG_CARDREADER_KEYBOARD = 2;
    public static final int GARRAFEN_MAG_CARDREADER_CHANGEABLE = 128;


    private final int supportedReports;        // SUPPORTED_REPORTS bitmasks
    private final int coordinateModes;         // SUPPORTED_STREAMING, SUPPORTED_BUFFERING,
                                               // SUPPORTED_COMPRESSION, SUPPORTED_THROTTLING bitmasks

    private final int displayId;
    /**
     * Display and digitizer figures are stored as passed in; nothing checks their sign or range.
     */
    private final int brightnessLevels;
    private final int contrastLevels;
    private final int colorDepth;
    private final int displayWidth;
    private final int displayHeight;
    private final int digitizerWidth;
    private final int digitizerHeight;
    /**
     * Min/max pairs are kept as independent values; nothing enforces min <= max.
     */
    private final int coordinateXMin;
    private final int coordinateXMax;
    private final int coordinateYMin;
    private final int coordinateYMax;
    private final int calibrationXMin;
    private final int calibrationXMax;
    private final int calibrationYMin;
    private final int calibrationYMax;

    private final int reserved4;

    private final int reserved5;
    /**
     * One raw value serves two readings: an exact code for the first toString switch and a bitmask
     * for the capability list.
     */
    private final int cardReader;
    private final int reserved6;
    private final int reserved7;
    /**
     * The only boolean capability; it sits between reserved7 and reserved9 in both the field list
     * and the constructor's parameters.
     */
    private final boolean supportsScreensResources;

    private final int reserved9;
    private final int reserved10;
    private final int reserved11;
    private final int reserved12;
    private final int reserved13;
    private final int reserved14;


    /**
     * Parameters are positional and mostly int, so a caller that swaps two of them still compiles;
     * the argument order must follow this list exactly, including the boolean placed after
     * reserved7.
     */
    private Capabilities(               int supportedReports,
                                        int coordinateModes, 
                                        int displayId,
                                        int brightnessLevels,
                                        int contrastLevels,
                                        int colorDepth,
                                        int displayWidth,
                                        int displayHeight,
                                        int digitizerWidth,
                                        int digitizerHeight,
                                        int coordinateXMin,
                                        int coordinateXMax,
                                        int coordinateYMin,
                                        int coordinateYMax,
                                        int calibrationXMin,
                                        int calibrationXMax,
                                        int calibrationYMin,
                                        int calibrationYMax,
                                        int reserved4,

                                        int reserved5,
                                        int cardReader,
                                        int reserved6,
                                        int reserved7,

                                        boolean supportsScreensResources,
                                        int reserved9,
                                        int reserved10,

                                        int reserved11,
                                        int reserved12,
                                        int reserved13,
                                        int reserved14) {

        this.supportedReports = supportedReports;
        this.coordinateModes = coordinateModes;
        this.displayId = displayId;
        this.brightnessLevels = brightnessLevels;
        this.contrastLevels = contrastLevels;
        this.colorDepth = colorDepth;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.digitizerWidth = digitizerWidth;
        this.digitizerHeight = digitizerHeight;
        this.coordinateXMin = coordinateXMin;
        this.coordinateXMax = coordinateXMax;
        this.coordinateYMin = coordinateYMin;
        this.coordinateYMax = coordinateYMax;
        this.calibrationXMin = calibrationXMin;
        this.calibrationXMax = calibrationXMax;
        this.calibrationYMin = calibrationYMin;
        this.calibrationYMax = calibrationYMax;
        this.reserved4 = reserved4;

        this.reserved5 = reserved5;
        this.cardReader = cardReader;
        this.reserved6 = reserved6;
        this.reserved7 = reserved7;

        this.supportsScreensResources = supportsScreensResources;
        this.reserved9 = reserved9;
        this.reserved10 = reserved10;

        this.reserved11 = reserved11;
        this.reserved12 = reserved12;
        this.reserved13 = reserved13;
        this.reserved14 = reserved14;
    }

    /**
     * Pads the lowercase hex digits to at least four and prefixes 0x, so 5 becomes 0x0005. Longer
     * values are not cut, so 0x12345 stays five digits, and a negative value such as -1 prints as
     * 0xffffffff because Integer.toHexString treats it as unsigned.
     */
    private String toHex(int v) {
        StringBuilder hex = new StringBuilder(Integer.toHexString(v));
        while (hex.length() < 4) hex.insert(0, '0');
        hex.insert(0, "0x");
        return hex.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Capabilities: \n");
        
        sb.append("   supportedReports: "); sb.append(toHex(supportedReports)); sb.append("\n");
        // A > 0 test works here because every flag is a small positive power of two, so a masked
        // result is either zero or that positive bit.
        if ((supportedReports & SUPPORTED_REPORTS_HID) > 0)
            sb.append("\tSUPPORTED_REPORTS_HID\n");
        if ((supportedReports & SUPPORTED_REPORTS_MOUSE) > 0)
            sb.append("\tSUPPORTED_REPORTS_MOUSE\n");
        if ((supportedReports & SUPPORTED_REPORTS_PEN) > 0)
            sb.append("\tSUPPORTED_REPORTS_PEN\n");
        if ((supportedReports & SUPPORTED_REPORTS_TOUCH) > 0)
            sb.append("\tSUPPORTED_REPORTS_TOUCH\n");
        if ((supportedReports & SUPPORTED_REPORTS_KEYBOARD) > 0)
            sb.append("\tSUPPORTED_REPORTS_KEYBOARD\n");

        sb.append("   coordinateModes: "); sb.append(toHex(coordinateModes)); sb.append("\n");
        if ((coordinateModes & SUPPORTED_STREAMING) > 0)
            sb.append("\tSUPPORTED_STREAMING\n");
        if ((coordinateModes & SUPPORTED_BUFFERING) > 0)
            sb.append("\tSUPPORTED_BUFFERING\n");
        if ((coordinateModes & SUPPORTED_COMPRESSION) > 0)
            sb.append("\tSUPPORTED_COMPRESSION\n");
        if ((coordinateModes & SUPPORTED_THROTTLING) > 0)
            sb.append("\tSUPPORTED_THROTTLING\n");

        sb.append("          displayId: ");
        // Unknown display codes keep their number in the output so the raw value is still visible.
        switch (displayId) {
            case DISPLAY_TYPE_NONE:
                sb.append("DISPLAY_TYPE_NONE");
            break;
            case DISPLAY_TYPE_240X64_1X5_BLACKWHITE:
                sb.append("DISPLAY_TYPE_240X64_1X5_BLACKWHITE");
            break;
            case DISPLAY_TYPE_240X64_1X5_GRAYSCALE:
                sb.append("DISPLAY_TYPE_240X64_1X5_GRAYSCALE");
            break;
            default:
                sb.append("UNKNOWN ("); sb.append(displayId); sb.append(')');
        }
        sb.append("\n");
        sb.append("        brightnessLevels: "); sb.append(brightnessLevels); sb.append("\n");
        sb.append("          contrastLevels: "); sb.append(contrastLevels); sb.append("\n");
        sb.append("              colorDepth: "); sb.append(colorDepth); sb.append("\n");
        sb.append("            displayWidth: "); sb.append(displayWidth); sb.append("\n");
        sb.append("           displayHeight: "); sb.append(displayHeight); sb.append("\n");
        sb.append("          digitizerWidth: "); sb.append(digitizerWidth); sb.append("\n");
        sb.append("         digitizerHeight: "); sb.append(digitizerHeight); sb.append("\n");
        sb.append("          coordinateXMin: "); sb.append(coordinateXMin); sb.append("\n");
        sb.append("          coordinateXMax: "); sb.append(coordinateXMax); sb.append("\n");
        sb.append("          coordinateYMin: "); sb.append(coordinateYMin); sb.append("\n");
        sb.append("          coordinateYMax: "); sb.append(coordinateYMax); sb.append("\n");
        sb.append("         calibrationXMin: "); sb.append(calibrationXMin); sb.append("\n");
        sb.append("         calibrationXMax: "); sb.append(calibrationXMax); sb.append("\n");
        sb.append("         calibrationYMin: "); sb.append(calibrationYMin); sb.append("\n");
        sb.append("         calibrationYMax: "); sb.append(calibrationYMax); sb.append("\n");
        sb.append("               reserved4: "); sb.append(reserved4); sb.append("\n");
        sb.append("               reserved5: "); sb.append(reserved5); sb.append("\n");
        sb.append("              cardReader: ");
        
        // Unlike the display switch, an unmatched cardReader code prints UNKNOWN without the
        // number; the raw value appears only indirectly through the bitmask list below.
        switch (cardReader) {
            case GARRAFEN_CARDREADER_NONE:
                sb.append("GARRAFEN_CARDREADER_NONE");
            break;
            case GARRAFEN_CARDREADER_HID:
                sb.append("GARRAFEN_CARDREADER_HID");
            break;
            case GARRAFEN_CARDREADER_KEYBOARD_BASIC:
                sb.append("GARRAFEN_CARDREADER_KEYBOARD_BASIC");
            break;
            case GARRAFEN_CARDREADER_KEYBOARD_PREAMBLE:
                sb.append("GARRAFEN_CARDREADER_KEYBOARD_PREAMBLE");
            break;
            case GARRAFEN_CARDREADER_INTERCHANGEABLE:
                sb.append("GARRAFEN_CARDREADER_INTERCHANGEABLE");
            break;
            default:
                sb.append("UNKNOWN");
            break;
        }
        sb.append("\n");

        sb.append(" cardReader capabilities: ");
        // Zero is handled separately so the line reads NONE instead of ending empty after the
        // label.
        if (cardReader == GARRAFEN_CARDREADER_NONE)  {
            sb.append("NONE");
        } else {
            // valueAdded tracks whether a name has already been written, so that ", " appears only
            // between names; for cardReader 3 the line reads GARRAFEN_MAG_CARDREADER_HID,
            // GARRAFEN_MAG_CARDREADER_KEYBOARD.
            boolean valueAdded = false;
            if ((cardReader & GARRAFEN_MAG_CARDREADER_HID) == GARRAFEN_MAG_CARDREADER_HID) {
                valueAdded = true;
                sb.append("GARRAFEN_MAG_CARDREADER_HID");
            }
            if ((cardReader & GARRAFEN_MAG_CARDREADER_KEYBOARD) == GARRAFEN_MAG_CARDREADER_KEYBOARD) {
                if (valueAdded) sb.append(", ");
                valueAdded = true;
                sb.append("GARRAFEN_MAG_CARDREADER_KEYBOARD");
            }
            // The last flag does not update valueAdded because nothing is appended after it. A
            // nonzero value with none of the three bits set, such as 4, leaves the line blank
            // after the label.
            if ((cardReader & GARRAFEN_MAG_CARDREADER_CHANGEABLE) == GARRAFEN_MAG_CARDREADER_CHANGEABLE) {
                if (valueAdded) sb.append(", ");
                sb.append("GARRAFEN_MAG_CARDREADER_CHANGEABLE");
            }
        }
        sb.append('\n');
        sb.append("               reserved6: "); sb.append(reserved6); sb.append("\n");
        sb.append("               reserved7: "); sb.append(reserved7); sb.append("\n");
        // StringBuilder.append(boolean) writes the literal true or false.
        sb.append("supportsScreensResources: "); sb.append(supportsScreensResources); sb.append("\n");

        sb.append("               reserved9: "); sb.append(reserved9); sb.append("\n");
        sb.append("              reserved10: "); sb.append(reserved10); sb.append("\n");
        sb.append("              reserved11: "); sb.append(reserved11); sb.append("\n");
        sb.append("              reserved12: "); sb.append(reserved12); sb.append("\n");
        sb.append("              reserved13: "); sb.append(reserved13); sb.append("\n");
        sb.append("              reserved14: "); sb.append(reserved14); sb.append("\n");
        
        return sb.toString();
    }

    /**
     * The raw bitmask; the is...Supported helpers below decode single bits from this and from
     * coordinateModes.
     */
    public int getSupportedReports() {
        return supportedReports;
    }

    public int getCoordinateModes() {
        return coordinateModes;
    }

    public int getDisplayId() {
        return displayId;
    }

    public int getBrightnessLevels() {
        return brightnessLevels;
    }

    public int getContrastLevels() {
        return contrastLevels;
    }

    public int getColorDepth() {
        return colorDepth;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public int getDigitizerWidth() {
        return digitizerWidth;
    }

    public int getDigitizerHeight() {
        return digitizerHeight;
    }

    public int getCoordinateXMin() {
        return coordinateXMin;
    }

    public int getCoordinateXMax() {
        return coordinateXMax;
    }

    public int getCoordinateYMin() {
        return coordinateYMin;
    }

    public int getCoordinateYMax() {
        return coordinateYMax;
    }

    public int getCalibrationXMin() {
        return calibrationXMin;
    }

    public int getCalibrationXMax() {
        return calibrationXMax;
    }

    public int getCalibrationYMin() {
        return calibrationYMin;
    }

    public int getCalibrationYMax() {
        return calibrationYMax;
    }

    public int getReserved4() {
        return reserved4;
    }

    public int getReserved5() {
        return reserved5;
    }

    /**
     * Returns the raw value, which callers may read either as an exact code or as a set of MAG
     * bits, as toString does.
     */
    public int getCardReader() {
        return cardReader;
    }

    public int getReserved6() {
        return reserved6;
    }

    public int getReserved7() {
        return reserved7;
    }

    public boolean getSupportsScreensResources() {
        return supportsScreensResources;
    }

    public int getReserved9() {
        return reserved9;
    }

    public int getReserved10() {
        return reserved10;
    }

    public int getReserved11() {
        return reserved11;
    }

    public int getReserved12() {
        return reserved12;
    }

    public int getReserved13() {
        return reserved13;
    }

    public int getReserved14() {
        return reserved14;
    }


    /**
     * Each helper masks one flag and checks for nonzero, so a mask holding several flags answers
     * for each bit independently; for example coordinateModes 3 reports both buffering and
     * streaming.
     */
    public boolean isBufferingSupported() {
        return (coordinateModes & Capabilities.SUPPORTED_BUFFERING) != 0;
    }

    public boolean isStreamingSupported() {
        return (coordinateModes & Capabilities.SUPPORTED_STREAMING) != 0;
    }

    public boolean isThrottlingSupported() {
        return (coordinateModes & Capabilities.SUPPORTED_THROTTLING) != 0;
    }

    public boolean isCompressionSupported() {
        return (coordinateModes & Capabilities.SUPPORTED_COMPRESSION) != 0;
    }

    /**
     * Unlike the four helpers above, this one reads supportedReports, checking the keyboard report
     * bit (16).
     */
    public boolean isKeyboardOutSupported() {
        return (supportedReports & Capabilities.SUPPORTED_REPORTS_KEYBOARD) != 0;
    }
}
