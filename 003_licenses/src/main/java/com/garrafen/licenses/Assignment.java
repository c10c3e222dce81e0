/*
 * Holds one licence assignment as final fields: its id, the License it assigns, the Restrictions
 * that must be met and the Entitlements granted. The getters return the stored list objects
 * themselves.
 */
package com.garrafen.licenses;

import java.util.List;

/**
 * A license assigned under restrictions, with the entitlements it grants when they are met.
 */
public class Assignment {
  private final int id;
  private final License license;
  private final List<Restriction> restrictions;
  private final List<Entitlement> entitlements;

  /**
   * The constructor is private, so other classes cannot create instances with new.
   */
  private Assignment(int id, License license, List<Restriction> restrictions, List<Entitlement> entitlements) {
    this.id = id;
    this.license = license;
    this.restrictions = restrictions;
    this.entitlements = entitlements;
  }

  public int getId() {
    return id;
  }

  public License getLicense() {
    return license;
  }

  public List<Restriction> getRestrictions() {
    return restrictions;
  }

  public List<Entitlement> getEntitlements() {
    return entitlements;
  }

}
