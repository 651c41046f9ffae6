/*
 * Contract for a widget that holds a current and a default center point and can return its Android
 * View.
 */
package com.bosch.ptmt.thermal.ui.widgets;

import android.view.View;

import com.bosch.ptmt.thermal.model.CGPoint;

public interface CenterableWidget {
	public CGPoint getCenter();
	public void setCenter(CGPoint center);
	public void setCenter(float x, float y);
	
	public CGPoint getDefaultCenter();
	public void setDefaultCenter(CGPoint center);
	public void setDefaultCenter(float x, float y);
	
	public View view();
}
