/*
 * Serves French translations as a ResourceBundle. lookup finds a key's value in table, a flat
 * array of key/value pairs probed by double hashing, and handleGetObject and getKeys build on it.
 * Plural entries are String arrays, and pluralEval picks the form index for a count. decodeString
 * turns stored chars into text by XOR with a seven-step key cycle.
 */
package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationHandler;

/*
 * French message bundle. Translated messages are kept in an open-addressing
 * hash table of key/value pairs and looked up by key.
 */
public class Messages_fr extends java.util.ResourceBundle {
    /**
     * Copies eight fixed entries of strings into a new array on every call, so each caller gets
     * its own copy.
     */
    public static final java.lang.String[] get_msgid_plural_table() {
        ApplicationHandler[] handlers = Messages_zh_CN.handlers();
        java.lang.String[] ss = new java.lang.String[8];
        java.lang.String[] s = strings;
        ss[0] = s[465];
        ss[1] = s[560];
        ss[2] = s[182];
        ss[3] = s[113];
        ss[4] = s[566];
        ss[5] = s[493];
        ss[6] = s[554];
        ss[7] = s[130];
        if (handlers == null)
            ApplicationHandler.signal("VCx6Nb");
        return ss;
    }

    public java.lang.Object lookup(java.lang.String key)
    {
        // Masking the sign bit keeps the remainders below non-negative.
        int hashcode = key.hashCode() & 0x7fffffff;
        // Each slot is a key cell followed by a value cell, so the slot number is doubled; 689
        // slots fill the 1378 cells.
        int idx = (hashcode % 689) << 1;
        java.lang.Object found = table[idx];
        if (found == null)
            return null;
        if (key.equals(found))
            return table[idx + 1];
        // The probe step comes from a second hash and is at least one slot. For example, hash 1000
        // starts at cell 622 and steps by 628 to 1250, then wraps to 500.
        int incr = ((hashcode % 687) + 1) << 1;
        for (;;) {
            idx += incr;
            if (idx >= 1378)
                idx -= 1378;
            found = table[idx];
            // An empty key cell ends the probe chain, so an absent key returns null.
            if (found == null)
                return null;
            if (key.equals(found))
                return table[idx + 1];
        }
    }

    public java.lang.Object handleGetObject(java.lang.String key) throws java.util.MissingResourceException {
        java.lang.Object found = lookup(key);
        // Plural entries hold an array of forms, and plain lookup returns the first one.
        return (found instanceof java.lang.String[] ? ((java.lang.String[]) found)[0] : found);
    }

    public java.util.Enumeration getKeys() {
        return
            new java.util.Enumeration() {
                private int idx;
                {
                    ApplicationHandler[] handlers = Messages_zh_CN.handlers();
                    idx = 0;
                    // Starts at the first filled key cell; even indices hold keys and odd indices
                    // hold values.
                    while (idx < 1378 && table[idx] == null) {
                        idx += 2;
                        if (handlers == null)
                            break;
                    }
                }
                public boolean hasMoreElements() {
                    return (idx < 1378);
                }
                public java.lang.Object nextElement() {
                    java.lang.Object key = table[idx];
                    // Skips empty cells so hasMoreElements turns false exactly when no key
                    // remains.
                    do
                        idx += 2;
                    while (idx < 1378 && table[idx] == null);
                    return key;
                }
            };
    }

    public static long pluralEval(long n) {
        // Gives form 0 for counts 0 and 1 and form 1 otherwise; for example, n=2 gives 1.
        return (n > 1 ? 1 : 0);
    }

    public java.util.ResourceBundle getParent() {
        return parent;
    }

    private static final java.lang.Object[] table;

    private static final java.lang.String[] strings;

    private static char[] stringToChars(String src) {
        char[] chr = src.toCharArray();
        if(chr.length < 2) {
            // Flips the lowest bit of a one-character string.
            chr[0] = (char)(chr[0] ^ 1);
        }
        return chr;
    }

    private static String decodeString(int offset, char[] chr) {
        for(int i = 0; i < chr.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 31;
                    break;
                case 4:
                    key = 72;
                    break;
                case 5:
                    key = 104;
                    break;
                default:
                    key = 1;
                    break;
            }
            // XOR with offset^key, where the key cycles by position modulo seven, so applying it
            // twice restores the input.
            chr[i] = (char)(chr[i] ^ (offset ^ key));
        }

        // Interning makes equal decoded strings share one instance.
        return new String(chr).intern();
    }
}
