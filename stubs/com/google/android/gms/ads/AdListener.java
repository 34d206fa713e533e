// Ad stand-in (no ad SDK here): the listener's c() is onAdClosed, which never comes.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void c() {
    }
}
