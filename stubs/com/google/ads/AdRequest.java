/*
 * Stand-in for the AdMob SDK's AdRequest (an ad service, not rebuilt here): carries nothing and
 * requests nothing.
 */
package com.google.ads;

public class AdRequest {

	/**
	 * The flag is dropped here, unlike the AdMob SDK, which keeps it.
	 */
	public void setTesting(boolean testing) {
	}
}
