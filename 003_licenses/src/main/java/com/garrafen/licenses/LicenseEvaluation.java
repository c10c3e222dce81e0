package com.garrafen.licenses;

import java.util.List;

/**
 * The licence library's verdict on one assignment: whether it holds on this machine, what it
 * grants, and the reasons when it does not hold.
 */
public class LicenseEvaluation {
  private final Assignment assignment;
  private final boolean valid;
  private final List<Entitlement> entitlements;
  private final List<String> reasons;

  private LicenseEvaluation(Assignment assignment, boolean valid, List<Entitlement> entitlements, List<String> reasons) {
    this.assignment = assignment;
    this.valid = valid;
    this.entitlements = entitlements;
    this.reasons = reasons;
  }

  public Assignment getAssignment() {
    return assignment;
  }

  public boolean isValid() {
    return valid;
  }

  public List<Entitlement> getEntitlements() {
    return entitlements;
  }

  public List<String> getReasons() {
    return reasons;
  }

}
