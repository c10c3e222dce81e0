package com.garrafen.licenses;

import java.util.List;

/**
 * A licence file the library found on the search path: whether it loaded, the error when it did
 * not, and the evaluations of its assignments.
 */
public class LicenseFile {
  private final String path;
  private final boolean loaded;
  private final String error;
  private final List<LicenseEvaluation> evaluations;

  private LicenseFile(String path, boolean loaded, String error, List<LicenseEvaluation> evaluations) {
    this.path = path;
    this.loaded = loaded;
    this.error = error;
    this.evaluations = evaluations;
  }

  public String getPath() {
    return path;
  }

  public boolean isLoaded() {
    return loaded;
  }

  public String getError() {
    return error;
  }

  public List<LicenseEvaluation> getEvaluations() {
    return evaluations;
  }

}
