/*
 * Keeps a running sum from 0xbeef: each add() adds every character code plus one, wrapping on int
 * overflow.
 */
package com.zenvira.library;

public class Hash {

    private int mHash = 0xbeef;

    public void add(String data) {
        for (int i = 0; i < data.length(); i++) {
            mHash += Math.abs(data.charAt(i));
        }
        mHash = mHash + 1;
    }

    public int get() {
        return mHash;
    }

}
