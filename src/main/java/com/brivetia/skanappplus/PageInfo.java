/*
 * Caches the layout and crop state of one page; update fills it in all at once and unload marks it
 * stale.
 */
package com.brivetia.skanappplus;

import android.graphics.Rect;
import android.graphics.RectF;

class PageInfo {
	public Rect        bounds;
	public PageModeType mode;
	public RectF       cropRect;
	public RectF       outerRect;
	public int         widthPx;
	public int         heightPx;
	public boolean     selected;
	public boolean     hasPoints;
	public boolean     flipped;
	public boolean     autoCrop;
	public boolean     locked;
	
	private boolean    loaded = false;
	public float[]     points = null;

	public PageInfo() {
	}
	
	public boolean isLoaded() { 
		return this.loaded; 
	}

	public void update(Rect bounds, PageModeType mode, RectF cropRect, RectF outerRect, int widthPx, int heightPx, boolean selected, boolean hasPoints, float[] points, boolean flipped, boolean autoCrop, boolean locked) {
		this.loaded = true;
		this.bounds = bounds;
		this.mode = mode;
		this.cropRect = cropRect;
		this.outerRect = outerRect;
		this.widthPx = widthPx;
		this.heightPx = heightPx;
		this.selected = selected;
		
		this.hasPoints = hasPoints;
		if (this.hasPoints) {
			// The array is reused when the length matches and reallocated otherwise. Values are
			// copied, so later changes to the caller's array do not reach it. points must be
			// non-null when hasPoints is true; when it is false, the previous points are kept.
			if ((this.points == null) || (this.points.length != points.length)) {
				this.points = new float[points.length];
			}
			System.arraycopy(points, 0, this.points, 0, points.length);
		}
		
		this.flipped = flipped;
		this.autoCrop = autoCrop;
		this.locked = locked;
	}

	/**
	 * Only clears the flag; every field keeps its value until the next update.
	 */
	public void unload() {
		this.loaded = false;
	}
}
