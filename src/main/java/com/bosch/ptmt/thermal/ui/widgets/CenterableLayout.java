/*
 * LinearLayout that keeps a current and a default center as two final CGPoint objects and returns
 * itself from view(), so callers that only see CenterableWidget can still reach the View. The
 * setters pass coordinates to each held point's set method instead of replacing it. References
 * returned by the getters therefore keep pointing at the points this layout holds.
 */
package com.bosch.ptmt.thermal.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.bosch.ptmt.thermal.model.CGPoint;

public class CenterableLayout extends LinearLayout implements CenterableWidget {
	private final CGPoint defaultCenter = new CGPoint();
	private final CGPoint center = new CGPoint();
	
	public CenterableLayout(Context context) {
		super(context);
	}
	
	public CenterableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CenterableLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CGPoint getCenter() {
		return center;
	}
	
	public CGPoint getDefaultCenter() {
		return defaultCenter;
	}
	
	public void setCenter(CGPoint center) {
		setCenter(center.x, center.y);
	}
	
	public void setCenter(float x, float y) {
		center.set(x, y);
	}
	
	public void setDefaultCenter(CGPoint defaultCenter) {
		setDefaultCenter(defaultCenter.x, defaultCenter.y);
	}
	
	public void setDefaultCenter(float centerX, float centerY) {
		defaultCenter.set(centerX, centerY);
	}
	
	public View view() {
		return this;
	}
}
