// Stand-in for AnnotatedData of Google Play Games services: a loaded value; the in-memory
// server of the stand-in always answers fresh data.
package com.google.android.gms.games;

public class AnnotatedData<T> {

    private final T mData;

    AnnotatedData(T data) {
        mData = data;
    }

    public T get() {
        return mData;
    }
}
