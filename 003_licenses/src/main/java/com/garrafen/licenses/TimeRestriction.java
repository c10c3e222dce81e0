/*
 * A Restriction that adds a notAfter date to the shared restriction fields; the date is final once
 * constructed.
 */
package com.garrafen.licenses;

import java.util.Date;

/**
 * Met until the notAfter date.
 */
public class TimeRestriction extends Restriction {
  private final Date notAfter;

  private TimeRestriction(int id, int assignmentId, RestrictionType restrictionType, String typeName, String description,
                          Date notAfter) {
    super(id, assignmentId, restrictionType, typeName, description);
    this.notAfter = notAfter;
  }

  public Date getNotAfter() {
    return notAfter;
  }

}
