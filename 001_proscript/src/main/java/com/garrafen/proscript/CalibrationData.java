/*
 * Holds one set of calibration values (a type code, a calibrated flag, scale values, sine and
 * cosine terms, calibrated sizes, and X/Y multipliers and offsets for a local and a host side) and
 * moves them to and from JSON through Gson. The String constructor parses JSON into a temporary
 * instance and copies every field into the new object through setPrivates, and
 * getJSONCalibrationBlob writes the fields back out. Gson matches JSON keys to the field names, so
 * renaming a field changes the stored format and breaks reading blobs written before the rename.
 * The class only stores values and applies no arithmetic or range checks to them.
 */
package com.garrafen.proscript;

import com.google.gson.Gson;

public class CalibrationData {
    private short calibrationType;
    /**
     * The JSON key is "isCalibrated", taken from the field name. This class has no setter for it,
     * so it changes only through setPrivates, which means only by parsing JSON or through the
     * private constructor.
     */
    private boolean isCalibrated;
    private int rotationScale;
    private int localMultiplierScale;
    private int hostMultiplierScale;
    private int rotationSINScaled;
    private int rotationCOSScaled;
    private int localWidthCalibrated;
    private int localHeightCalibrated;
    private int localXMultiplierScaled;
    private int localXOffset;
    private int localYMultiplierScaled;
    private int localYOffset;
    private int hostXMultiplierScaled;
    private int hostXOffset;
    private int hostYMultiplierScaled;
    private int hostYOffset;

    /**
     * Builds an instance from all seventeen values, passed in the same order as the fields are
     * declared.
     */
    private CalibrationData(short calibrationType,
                            boolean isCalibrated,
                            int rotationScale,
                            int localMultiplierScale,
                            int hostMultiplierScale,
                            int rotationSINScaled,
                            int rotationCOSScaled,
                            int localWidthCalibrated,
                            int localHeightCalibrated,
                            int localXMultiplierScaled,
                            int localXOffset,
                            int localYMultiplierScaled,
                            int localYOffset,
                            int hostXMultiplierScaled,
                            int hostXOffset,
                            int hostYMultiplierScaled,
                            int hostYOffset) {

        // The arguments are positional, and fifteen of them are int. Swapping two of them still
        // compiles and silently stores each value in the other's field, so this order must match
        // setPrivates exactly.
        setPrivates(calibrationType,
                isCalibrated,
                rotationScale,
                localMultiplierScale,
                hostMultiplierScale,
                rotationSINScaled,
                rotationCOSScaled,
                localWidthCalibrated,
                localHeightCalibrated,
                localXMultiplierScaled,
                localXOffset,
                localYMultiplierScaled,
                localYOffset,
                hostXMultiplierScaled,
                hostXOffset,
                hostYMultiplierScaled,
                hostYOffset);
    }

    /**
     * Builds an instance from a blob produced by getJSONCalibrationBlob or from JSON with the same
     * keys. Keys missing from the JSON leave that field at 0 or false, because Gson starts from
     * the no-arg constructor. Unknown keys are ignored.
     */
    public CalibrationData(String json)  {
        // Gson returns null for a null string, and the field reads below then throw
        // NullPointerException. Malformed JSON makes Gson throw before any field is copied.
        CalibrationData cd = new Gson().fromJson(json, CalibrationData.class);

        // A constructor cannot replace itself with the parsed object, so each field is copied from
        // the temporary instance into this one. A field added to the class must also be added
        // here, or it stays at its default after parsing.
        setPrivates(cd.calibrationType,
                cd.isCalibrated,
                cd.rotationScale,
                cd.localMultiplierScale,
                cd.hostMultiplierScale,
                cd.rotationSINScaled,
                cd.rotationCOSScaled,
                cd.localWidthCalibrated,
                cd.localHeightCalibrated,
                cd.localXMultiplierScaled,
                cd.localXOffset,
                cd.localYMultiplierScaled,
                cd.localYOffset,
                cd.hostXMultiplierScaled,
                cd.hostXOffset,
                cd.hostYMultiplierScaled,
                cd.hostYOffset);
    }

    /**
     * Leaves every int and the short at 0 and the flag false. Gson also uses this constructor when
     * it builds the temporary instance in the JSON constructor.
     */
    public CalibrationData() {}

    public String getJSONCalibrationBlob() {
        // Every non-transient field is written under its field name, including fields that are
        // still zero or false. Passing the result to the String constructor therefore gives an
        // object with equal field values.
        return new Gson().toJson(this);
    }

    /**
     * The one place that assigns all fields at once, shared by both constructors so they store
     * values the same way. The parameter order is the field declaration order.
     */
    private void setPrivates(short calibrationType,
                             boolean isCalibrated,
                             int rotationScale,
                             int localMultiplierScale,
                             int hostMultiplierScale,
                             int rotationSINScaled,
                             int rotationCOSScaled,
                             int localWidthCalibrated,
                             int localHeightCalibrated,
                             int localXMultiplierScaled,
                             int localXOffset,
                             int localYMultiplierScaled,
                             int localYOffset,
                             int hostXMultiplierScaled,
                             int hostXOffset,
                             int hostYMultiplierScaled,
                             int hostYOffset) {

        this.calibrationType = calibrationType;
        this.isCalibrated = isCalibrated;
        this.rotationScale = rotationScale;
        this.localMultiplierScale = localMultiplierScale;
        this.hostMultiplierScale = hostMultiplierScale;
        this.rotationSINScaled = rotationSINScaled;
        this.rotationCOSScaled = rotationCOSScaled;
        this.localWidthCalibrated = localWidthCalibrated;
        this.localHeightCalibrated = localHeightCalibrated;
        this.localXMultiplierScaled = localXMultiplierScaled;
        this.localXOffset = localXOffset;
        this.localYMultiplierScaled = localYMultiplierScaled;
        this.localYOffset = localYOffset;
        this.hostXMultiplierScaled = hostXMultiplierScaled;
        this.hostXOffset = hostXOffset;
        this.hostYMultiplierScaled = hostYMultiplierScaled;
        this.hostYOffset = hostYOffset;
    }


    @Override
    public String toString() {
        // Each label is padded so the colons line up in a fixed column, with one field per line
        // and a trailing newline after the last.
        StringBuilder sb = new StringBuilder();
        // The header text is fixed and does not depend on the calibration type or on any field.
        sb.append("DeviceStatus:").append('\n');
        sb.append("           calibrationType: ").append(getCalibrationType()).append('\n');
        // This reports the stored flag only. It does not check the other values.
        sb.append("              isCalibrated: ").append(isCalibrated()).append('\n');
        sb.append("             rotationScale: ").append(getRotationScale()).append('\n');
        sb.append("      localMultiplierScale: ").append(getLocalMultiplierScale()).append('\n');
        sb.append("       hostMultiplierScale: ").append(getHostMultiplierScale()).append('\n');
        sb.append("         rotationSINScaled: ").append(getRotationSINScaled()).append('\n');
        sb.append("         rotationCOSScaled: ").append(getRotationCOSScaled()).append('\n');
        sb.append("      localWidthCalibrated: ").append(getLocalWidthCalibrated()).append('\n');
        sb.append("     localHeightCalibrated: ").append(getLocalHeightCalibrated()).append('\n');
        sb.append("    localXMultiplierScaled: ").append(getLocalXMultiplierScaled()).append('\n');
        sb.append("              localXOffset: ").append(getLocalXOffset()).append('\n');
        sb.append("    localYMultiplierScaled: ").append(getLocalYMultiplierScaled()).append('\n');
        sb.append("              localYOffset: ").append(getLocalYOffset()).append('\n');
        sb.append("     hostXMultiplierScaled: ").append(getHostXMultiplierScaled()).append('\n');
        sb.append("               hostXOffset: ").append(getHostXOffset()).append('\n');
        sb.append("     hostYMultiplierScaled: ").append(getHostYMultiplierScaled()).append('\n');
        sb.append("               hostYOffset: ").append(getHostYOffset()).append('\n');

        return sb.toString();
    }

    public short getCalibrationType() {
        return calibrationType;
    }

    /**
     * The setters store the given value as is, with no range check, so zero and negative values
     * are kept.
     */
    public void setCalibrationType(short calibrationType) {
        this.calibrationType = calibrationType;
    }

    /**
     * The getters return the stored fields directly and compute nothing, so a value read here is
     * exactly what was parsed or last set.
     */
    public boolean isCalibrated() {
        return isCalibrated;
    }

    public int getRotationScale() {
        return rotationScale;
    }

    public void setRotationScale(int rotationScale) {
        this.rotationScale = rotationScale;
    }

    public int getLocalMultiplierScale() {
        return localMultiplierScale;
    }

    public void setLocalMultiplierScale(int multiplierScale) {
        this.localMultiplierScale = multiplierScale;
    }

    public int getHostMultiplierScale() {
        return hostMultiplierScale;
    }

    public void setHostMultiplierScale(int multiplierScale) {
        this.hostMultiplierScale = multiplierScale;
    }

    public int getRotationSINScaled() {
        return rotationSINScaled;
    }

    public void setRotationSINScaled(int rotationSINScaled) {
        this.rotationSINScaled = rotationSINScaled;
    }

    public int getRotationCOSScaled() {
        return rotationCOSScaled;
    }

    public void setRotationCOSScaled(int rotationCOSScaled) {
        this.rotationCOSScaled = rotationCOSScaled;
    }

    public int getLocalWidthCalibrated() {
        return localWidthCalibrated;
    }

    public void setLocalWidthCalibrated(int localWidthCalibrated) {
        this.localWidthCalibrated = localWidthCalibrated;
    }

    public int getLocalHeightCalibrated() {
        return localHeightCalibrated;
    }

    public void setLocalHeightCalibrated(int localHeightCalibrated) {
        this.localHeightCalibrated = localHeightCalibrated;
    }

    public long getLocalXMultiplierScaled() {
        return localXMultiplierScaled;
    }

    public void setLocalXMultiplierScaled(int localXMultiplierScaled) {
        this.localXMultiplierScaled = localXMultiplierScaled;
    }

    public int getLocalXOffset() {
        return localXOffset;
    }

    public void setLocalXOffset(int localXOffset) {
        this.localXOffset = localXOffset;
    }

    public int getLocalYMultiplierScaled() {
        return localYMultiplierScaled;
    }

    public void setLocalYMultiplierScaled(int localYMultiplierScaled) {
        this.localYMultiplierScaled = localYMultiplierScaled;
    }

    public int getLocalYOffset() {
        return localYOffset;
    }

    public void setLocalYOffset(int localYOffset) {
        this.localYOffset = localYOffset;
    }

    public int getHostXMultiplierScaled() {
        return hostXMultiplierScaled;
    }

    public void setHostXMultiplierScaled(int hostXMultiplierScaled) {
        this.hostXMultiplierScaled = hostXMultiplierScaled;
    }

    public int getHostXOffset() {
        return hostXOffset;
    }

    public void setHostXOffset(int hostXOffset) {
        this.hostXOffset = hostXOffset;
    }

    public int getHostYMultiplierScaled() {
        return hostYMultiplierScaled;
    }

    public void setHostYMultiplierScaled(int hostYMultiplierScaled) {
        this.hostYMultiplierScaled = hostYMultiplierScaled;
    }

    public int getHostYOffset() {
        return hostYOffset;
    }

    /**
     * The setters change only this object. A blob that was already produced by
     * getJSONCalibrationBlob does not change, so call that method again after a setter to get JSON
     * with the new value.
     */
    public void setHostYOffset(int hostYOffset) {
        this.hostYOffset = hostYOffset;
    }

}
