// Stand-in for the Google Mobile Ads listener; no ad events happen.
package com.google.android.gms.ads;

/**
 * No callback methods, unlike the library's AdListener.
 */
public abstract class AdListener {
}
