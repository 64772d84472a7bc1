// Stand-in for the MoPub SDK's error codes, with the codes that the app uses.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    UNSPECIFIED
}
