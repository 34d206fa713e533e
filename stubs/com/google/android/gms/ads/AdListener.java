// Ad stand-in (no ad SDK here): onAdClosed never comes.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
