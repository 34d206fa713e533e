// Ad stand-in (no ad SDK here): a request that carries nothing anywhere.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /** addTestDevice(id) */
        public Builder b(String deviceId) {
            return this;
        }

        /** build() */
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
