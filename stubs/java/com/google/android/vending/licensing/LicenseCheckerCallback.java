// Stand-in for the Google Play License Verification Library's
// com.google.android.vending.licensing.LicenseCheckerCallback (the LVL is not served): the result of
// a licence check, with the policy's answer code as the reason.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);
}
