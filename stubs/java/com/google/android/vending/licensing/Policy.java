// Stand-in for the Google Play License Verification Library's
// com.google.android.vending.licensing.Policy (the LVL is not served): the licence answer codes and
// the policy that turns server answers into allow / don't allow.
package com.google.android.vending.licensing;

public interface Policy {

    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    void processServerResponse(int response);

    boolean allowAccess();
}
