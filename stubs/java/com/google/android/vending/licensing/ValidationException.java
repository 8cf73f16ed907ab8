// Stand-in for the Google Play License Verification Library's
// com.google.android.vending.licensing.ValidationException (the LVL is not served): a stored value
// that does not unobfuscate.
package com.google.android.vending.licensing;

public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
