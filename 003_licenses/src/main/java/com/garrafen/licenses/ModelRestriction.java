/*
 * Restriction subtype that adds a device pid to the shared restriction fields and to their text
 * form.
 */
package com.garrafen.licenses;

public class ModelRestriction extends Restriction {
  private final int devicePid;

  /**
   * Private, so no other Java class can construct one.
   */
  private ModelRestriction(int id, int assignmentId, RestrictionType restrictionType, String typeName, String description,
                           int devicePid) {
    super(id, assignmentId, restrictionType, typeName, description);
    this.devicePid = devicePid;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(super.toString());
    // Appended after the parent's text, on its own indented line.
    sb.append("       devicePid: " + devicePid + "\n");
    return sb.toString();
  }

  public int getDevicePid() {
    return devicePid;
  }

}
