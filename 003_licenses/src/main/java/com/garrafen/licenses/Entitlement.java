package com.garrafen.licenses;

/**
 * What an assignment grants: a type, e.g. "mouse_signing", its value and a description of the type.
 */
public class Entitlement {
  private final String type;
  private final String value;
  private final String typeDescription;

  private Entitlement(String type, String value, String typeDescription) {
    this.type = type;
    this.value = value;
    this.typeDescription = typeDescription;
  }

  public String getType() {
    return type;
  }

  public String getValue() {
    return value;
  }

  public String getTypeDescription() {
    return typeDescription;
  }

}
