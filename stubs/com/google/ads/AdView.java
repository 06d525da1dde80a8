/*
 * Stand-in for the AdMob SDK's AdView (an ad service, not rebuilt here): a plain view of its
 * banner's size that shows nothing and requests no ad.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	private final AdSize adSize;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adSize = adSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize(Math.round(adSize.widthDp * density), widthMeasureSpec),
				resolveSize(Math.round(adSize.heightDp * density), heightMeasureSpec));
	}

	/**
	 * Loads and shows nothing, unlike the AdMob SDK, where this fetches an ad into the view.
	 */
	public void loadAd(AdRequest request) {
	}
}
