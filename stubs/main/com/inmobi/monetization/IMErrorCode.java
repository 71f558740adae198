// Stand-in for the InMobi ad SDK (an ad service, not rebuilt): it logs each call through android.util.Log.
package com.inmobi.monetization;

public enum IMErrorCode {
    INVALID_REQUEST, INTERNAL_ERROR, NETWORK_ERROR, NO_FILL, DO_MONETIZE, DO_NOTHING
}
