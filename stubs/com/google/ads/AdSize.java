/*
 * Stand-in for the AdMob SDK's AdSize (an ad service, not rebuilt here): only the banner size the
 * app names.
 */
package com.google.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize();
}
