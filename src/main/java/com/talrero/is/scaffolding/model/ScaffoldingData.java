/*
 * Pairs a package name with its scaffolding model, optionally with git account details; the string
 * constructor parses the model from YAML text through Model.loadScaffoldingModel instead of taking
 * a ready model.
 */
package com.talrero.is.scaffolding.model;

import java.util.Objects;

public class ScaffoldingData {
  private final String packageName;
  private final ScaffoldingModel scaffoldingModel;
  /**
   * Not final and left null unless the three-argument constructor is used.
   */
  private GitAcountDetails gitAcountDetails;
  public ScaffoldingData(String packageName, ScaffoldingModel scaffoldingModel) {
    this.packageName = packageName;
    this.scaffoldingModel = scaffoldingModel;
  }

  public ScaffoldingData(String packageName, String scaffolding) {
    this.packageName = packageName;
    this.scaffoldingModel = Model.loadScaffoldingModel(scaffolding);
  }

  public ScaffoldingData(String packageName, ScaffoldingModel scaffoldingModel, GitAcountDetails gitAcountDetails) {
    this.packageName = packageName;
    this.scaffoldingModel = scaffoldingModel;
    this.gitAcountDetails = gitAcountDetails;
  }

  public String getPackageName() {
    return packageName;
  }

  public ScaffoldingModel getScaffoldingModel() {
    return scaffoldingModel;
  }

  public GitAcountDetails getGitAcountDetails() {
    return gitAcountDetails;
  }

  @Override
  public boolean equals(Object o) {
    if( this == o )
      return true;
    if( o == null || getClass() != o.getClass() )
      return false;
    ScaffoldingData that = (ScaffoldingData) o;
    // Git account details take no part in equality or hashing, so two instances differing only in
    // those details are equal.
    return Objects.equals(packageName, that.packageName) && Objects.equals(scaffoldingModel, that.scaffoldingModel);
  }

  @Override
  public int hashCode() {
    return Objects.hash(packageName, scaffoldingModel);
  }
}
