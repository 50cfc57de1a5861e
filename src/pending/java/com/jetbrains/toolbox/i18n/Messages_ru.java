/*
 * Holds a message bundle as an open-addressed hash table of key/value pairs in one array, where a
 * key is at an even slot and its value at the next slot. lookup probes the table, handleGetObject
 * reduces plural entries to their first form, and getKeys walks the occupied key slots in order.
 * pluralEval maps a count to a plural-form index.
 */
package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationHandler;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_ru extends ResourceBundle {
    private static final Object[] table;
    private static final String[] strings;

    public static final String[] get_msgid_plural_table() {
        Messages_zh_CN.getHandlers();
        // Picks eight fixed entries of the shared string array in this order; the Messages_zh_CN
        // calls around it touch that class's handler state.
        String[] plurals = new String[]{strings[299], strings[364], strings[245], strings[581], strings[189], strings[342], strings[308], strings[397]};
        if (ApplicationHandler.current() == null) {
            Messages_zh_CN.setHandlers(new ApplicationHandler[5]);
        }
        return plurals;
    }

    public Object lookup(String msgid) {
        int idx = msgid.hashCode() & Integer.MAX_VALUE;
        // Home slot is twice the hash modulo 689, so it is always an even key slot; a hash of 1000
        // gives 311, so index 622.
        int index = idx % 689 << 1;
        Object found = table[index];
        if (found == null) {
            return null;
        } else if (msgid.equals(found)) {
            return table[index + 1];
        } else {
            // The step is also even and never zero, so probing stays on key slots; for hash 1000
            // it is 628, visiting 622, 1250, then 500 after wrapping.
            int incr = ((idx % 687) + 1) << 1;

            do {
                index += incr;
                if (index >= 1378) {
                    index -= 1378;
                }

                found = table[index];
                // An empty slot ends the probe chain, so a missing key returns null.
                if (found == null) {
                    return null;
                }
            } while(!msgid.equals(found));

            return table[index + 1];
        }
    }

    @Override
    public Object handleGetObject(String msgid) throws MissingResourceException {
        Object value = this.lookup(msgid);
        // A String[] value holds plural forms, and only the first is returned here.
        return value instanceof String[] ? ((String[])value)[0] : value;
    }

    @Override
    public Enumeration getKeys() {
        return new Enumeration() {
            private int idx;

            {
                ApplicationHandler[] handlers = Messages_zh_CN.getHandlers();
                this.idx = 0;

                // skip to the first occupied slot
                while (this.idx < 1378 && table[this.idx] == null) {
                    this.idx += 2;
                    if (handlers == null) {
                        break;
                    }
                }
            }

            @Override
            public boolean hasMoreElements() {
                return this.idx < 1378;
            }

            @Override
            public Object nextElement() {
                // Calling this after hasMoreElements is false reads index 1378 and throws
                // ArrayIndexOutOfBoundsException.
                Object key = table[this.idx];

                do {
                    this.idx += 2;
                } while(this.idx < 1378 && table[this.idx] == null);

                return key;
            }
        };
    }

    public static long pluralEval(long n) {
        // For 21 the result is 0, for 3 it is 1, and for 12 or 5 it is 2; 3 comes up only for
        // negative counts such as -1.
        return n % 10L == 1L && n % 100L != 11L ? 0L
                : n % 10L >= 2L && n % 10L <= 4L && (n % 100L < 12L || n % 100L > 14L) ? 1L
                : n % 10L != 0L && (n % 10L < 5L || n % 10L > 9L) && (n % 100L < 11L || n % 100L > 14L) ? 3L : 2L;
    }

    public ResourceBundle getParent() {
        return this.parent;
    }

    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        // Only one-character strings are changed, and an empty string makes chars[0] throw
        // ArrayIndexOutOfBoundsException.
        if (chars.length < 2) {
            chars[0] ^= 0x44;
        }
        return chars;
    }

    private static String decode(int seed, char[] chars) {
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 7) {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 29;
                    break;
                case 4:
                    key = 97;
                    break;
                case 5:
                    key = 18;
                    break;
                default:
                    key = 68;
                    break;
            }
            // Each character is XORed with the seed combined with a key that repeats every seven
            // positions.
            chars[pos] = (char) (chars[pos] ^ (seed ^ key));
        }
        return new String(chars).intern();
    }
}
