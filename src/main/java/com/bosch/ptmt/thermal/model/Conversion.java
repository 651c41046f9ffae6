/*
 * Converts values with one fixed factor. fromValue and fromMillimeter multiply by it, while
 * toValue and toMillimeter divide by it, so factor 25.4 turns 2 into 50.8 and back. Its label
 * comes from a literal name or an Android string resource.
 */
package com.bosch.ptmt.thermal.model;

import android.content.Context;

public class Conversion implements Converter
{

  private String name;
  private final double factor;
  private int resId;

  public Conversion(int resId, double factor){

    this.resId = resId;
    this.factor = factor;
  }
  public Conversion(String name, double factor) {

    this.name = name;
    this.factor = factor;
  }

  @Override
  public String name() {
    // Returns the class name, which is the same for every instance; it serves as the label when no
    // Context is given.
    return this.getClass().getName();
  }

  @Override
  public double fromValue(double value){

    return (this.factor == 1.0d) ? value : value * factor;
  }

  @Override
  public double toValue(double metricValue, int conversionFactor) {
    return (this.factor == 1.0d) ? metricValue : metricValue/factor;
  }

  public double fromMillimeter(double mmValue, int conversionFactor){
    return mmValue*factor;
  }

  @Override
  public double toMillimeter(double metricValue, int conversionFactor) {
    return metricValue/factor;
  }

  @Override
  public String getDisplayName(Context context){

    if(null != name){
      return name;
    }

    if(null != context){

      return context.getString(resId);
    }
    return name();
  }

  @Override
  public String getShortName(Context context) {
    return null != context ? context.getString(resId) : name();
  }

  @Override
  public double getFactor(){
    return factor;
  }

  @Override
  public int getResourceId() {
    return resId;
  }
}
