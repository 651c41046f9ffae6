/*
 * Contract for a unit converter: a scale factor, conversions between a unit and metric or
 * millimeter values, and display names resolved through an Android Context.
 */
package com.bosch.ptmt.thermal.model;

import android.content.Context;

public interface Converter
{
  String name();

  double getFactor();

  double fromValue(double mpValue);

  String getDisplayName(Context context);

  double toValue(double metricValue, int conversionFactor);

  double toMillimeter(double metricValue, int conversionFactor);

  double fromMillimeter(double mmValue, int conversionFactor);

  String getShortName(Context context);

  int getResourceId();
}
