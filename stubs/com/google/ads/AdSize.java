/*
 * Stand-in for the AdMob SDK's AdSize (an ad service, not rebuilt here): only the banner size the
 * app names, the standard 320x50 dp banner.
 */
package com.google.ads;

public class AdSize {

	/**
	 * Only BANNER exists here; the AdMob SDK defines further sizes.
	 */
	public static final AdSize BANNER = new AdSize(320, 50);

	final int widthDp;
	final int heightDp;

	AdSize(int widthDp, int heightDp) {
		this.widthDp = widthDp;
		this.heightDp = heightDp;
	}
}
