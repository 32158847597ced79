/*
 * ViewPager subclass that records a current position and an AdsListener through setters; its only
 * constructor is protected.
 */
package com.lorrelix.homeinn.view;

import android.support.v4.view.ViewPager;

public class AdsPager extends ViewPager {

	private int currentPos;

	protected AdsPager() {
		super(null);
	}

	public void setCurrentPos(int currentPos) {
		this.currentPos = currentPos;
	}

	public interface AdsListener {
	}

	public void setListener(AdsListener listener) {
		this.listener = listener;
	}

	private AdsListener listener;

}
