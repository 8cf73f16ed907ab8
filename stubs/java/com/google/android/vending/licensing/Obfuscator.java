// Stand-in for the Google Play License Verification Library's
// com.google.android.vending.licensing.Obfuscator (the LVL is not served): reversible obfuscation
// of the values a policy stores.
package com.google.android.vending.licensing;

public interface Obfuscator {

    String obfuscate(String original, String key);

    String unobfuscate(String obfuscated, String key) throws ValidationException;
}
