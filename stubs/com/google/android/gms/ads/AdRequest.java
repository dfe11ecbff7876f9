// Stand-in for Google Mobile Ads (not served on Maven Central): ads never load here.
package com.google.android.gms.ads;

public class AdRequest {
    /**
     * The code a load ends with when there is no ad to show; in this stand-in every load does.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
