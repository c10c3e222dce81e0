package com.garrafen.licenses;

/**
 * Met on a machine with a network adapter of this MAC address.
 */
public class NetworkAdapterRestriction extends Restriction {
  private final String macAddress;

  private NetworkAdapterRestriction(int id, int assignmentId, RestrictionType restrictionType, String typeName, String description,
                                    String macAddress) {
    super(id, assignmentId, restrictionType, typeName, description);
    this.macAddress = macAddress;
  }

  public String getMacAddress() {
    return macAddress;
  }

}
