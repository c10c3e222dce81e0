package com.garrafen.licenses;

/**
 * A condition of an assignment. Built by the licence library; typeName is the library's own name
 * of the type, e.g. "networkadapter" or "time".
 */
public class Restriction {
  private final int id;
  private final int assignmentId;
  private final RestrictionType restrictionType;
  private final String typeName;
  private final String description;

  protected Restriction(int id, int assignmentId, RestrictionType restrictionType, String typeName, String description) {
    this.id = id;
    this.assignmentId = assignmentId;
    this.restrictionType = restrictionType;
    this.typeName = typeName;
    this.description = description;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("              id: " + id + "\n");
    sb.append("    assignmentId: " + assignmentId + "\n");
    sb.append(" restrictionType: " + restrictionType + "\n");
    sb.append("        typeName: " + typeName + "\n");
    sb.append("     description: " + description + "\n");
    return sb.toString();
  }

  public String getType() {
    return typeName;
  }

  public int getAssignmentId() {
    return assignmentId;
  }

}
