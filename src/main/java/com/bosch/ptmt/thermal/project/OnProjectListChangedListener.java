package com.bosch.ptmt.thermal.project;

/**
 * Interface definition for a callback to be invoked when the project list changes.
 */
public interface OnProjectListChangedListener {
  /**
   * Called when the project list has changed.
   */
  void onProjectListChanged();
}
