/*
 * Keeps an ordered list of name/value string pairs and converts it to and from one string of the
 * form `name:value;name:value`, where a backslash escapes `;`, `:` and itself. Lookups scan the
 * list and act on the first matching name, so duplicates from `add` or `decode` stay in the list
 * but only the first is reached by `get` and `set`. `getChecksum` feeds every pair except those
 * named `checksum` into `Hash`, and `applyChecksum` stores the result under `checksum`, so a
 * decoded string can be checked by recomputing and comparing.
 */
package com.zenvira.library;

import java.util.ArrayList;

public class StringParams {

    private ArrayList<StringPair> mParams;

    public StringParams() {
        mParams = new ArrayList<StringPair>();
    }

    public StringParams(String encoded) {
        mParams = new ArrayList<StringPair>();
        decode(encoded);
    }

    public void add(String name, String value) {
        mParams.add(new StringPair(name,value));
    }

    public void add(String name, int value) {
        mParams.add(new StringPair(name,String.valueOf(value)));
    }

    /**
     * Returns `""` both for a missing key and for an empty value, so callers cannot tell the two
     * apart.
     */
    public String get(String key) {
        for(int pos=0; pos<mParams.size(); pos++) {
            StringPair pair = mParams.get(pos);
            if(pair.first.equals(key)) {
                return pair.second;
            }
        }
        return "";
    }

    /**
     * A null value is stored as `""`. Returns false without adding anything when the key is
     * absent, which `setOrAdd` relies on.
     */
    public boolean set(String key, String value) {
        for(int pos=0; pos<mParams.size(); pos++) {
            StringPair pair = mParams.get(pos);
            if(pair.first.equals(key)) {
                pair.second = value == null ? "" : value;
                return true;
            }
        }
        return false;
    }

    public void setOrAdd(String key, String value) {
        if(!set(key, value)) {
            add(key,value);
        }
    }

    public void setOrAdd(String key, int value) {
        if(!set(key, String.valueOf(value))) {
            add(key,value);
        }
    }

    /**
     * Prefixes each special character with a backslash; for example, `a;b` becomes `a\;b`.
     */
    private String escape(String in) {
        String out = "";
        for(int i=0;i<in.length();i++) {
            char c = in.charAt(i);
            if(c=='\\'||c==';'||c==':') {
                out+="\\";
            }
            out+=c;
        }
        return out;
    }

    // name:value;name:value\;value\

    public String encode() {
        // A pair with an empty value is written without a colon, for example `k`, and decodes back
        // to the same pair. A pair with an empty name is written but is dropped by `decode`.
        String ret = "";
        for(int pos=0; pos<mParams.size(); pos++) {
            StringPair pair = mParams.get(pos);
            if(ret.length()>0) ret+=";";
            ret+=escape(pair.first);
            if(pair.second.length()>0) {
                ret+=":";
                ret+=escape(pair.second);
            }
        }
        return ret;
    }

    /**
     * Replaces all current pairs. A `:` switches to the value only while `offset` is still 0, so
     * later colons stay in the value: `a:b:c` gives name `a` and value `b:c`.
     */
    public void decode(String input) {
        mParams.clear();

        String elems[] = new String[] {"",""};
        boolean escape = false;
        int offset = 0;

        for(int i=0;i<input.length();i++) {
            char c = input.charAt(i);
            if(c==';'&&!escape) {
                // check if there is something we can store
                if(elems[0].length()>0) {
                    // Add the string pair
                    mParams.add(new StringPair(elems[0], elems[1]));
                }
                // start a new pair and reset the offset
                elems[0] = "";
                elems[1] = "";
                offset = 0;
            } else if(c==':'&&!escape&&offset==0) {
                // up the offset and move on to the next element (value)
                offset = 1;
            } else if(c=='\\'&&!escape) {
                // The next character is taken literally; for example, `x\;y:1` decodes to name
                // `x;y` and value `1`. A trailing lone backslash is dropped.
                escape = true;
            } else {
                elems[offset]+=c;
                escape = false;
            }
        }

        // The last pair has no closing `;`, so it is stored here if its name is non-empty.
        if(elems[0].length()>0) {
            mParams.add(new StringPair(elems[0], elems[1]));
        }
    }

    public int getChecksum() {
        Hash hash = new Hash();

        for(int pos=0; pos<mParams.size(); pos++) {
            StringPair pair = mParams.get(pos);
            String name = pair.first;
            // The checksum entry is skipped, so applying the checksum does not change the value it
            // is computed from.
            if(name.equals("checksum")) continue;
            String value = pair.second;
            hash.add(name);
            hash.add(value);
        }

        return hash.get();
    }

    public void applyChecksum() {
        setOrAdd("checksum", getChecksum());
    }

    /**
     * Null arguments become `""`, which keeps `first.equals` in lookups and `second.length` in
     * `encode` from failing.
     */
    public class StringPair {
        public StringPair(String f,String s) {
            first=f;second=s;
            if(first==null) first = "";
            if(second==null) second = "";
        }
        public String first;
        public String second;
    }

}
