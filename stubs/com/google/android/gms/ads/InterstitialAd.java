// Ad stand-in (no ad SDK here): an interstitial that never loads, so a() (isLoaded) is always
// false and callers go straight on. Both the plain and the obfuscated names are kept.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void a(String adUnitId) {
        setAdUnitId(adUnitId);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void a(AdListener adListener) {
        setAdListener(adListener);
    }

    /** Nothing is ever loaded. */
    public void loadAd(AdRequest request) {
    }

    public void a(AdRequest request) {
        loadAd(request);
    }

    /** isLoaded() */
    public boolean a() {
        return false;
    }

    /** show(): with nothing loaded there is nothing to show. */
    public void b() {
    }
}
