/*
 * Serves translated messages to ResourceBundle from a static open-addressed hash table, where each
 * even slot holds a message id and the next odd slot holds its translation. lookup finds an id by
 * double hashing, handleGetObject uses it and unwraps plural entries, and getKeys walks the filled
 * even slots. pluralEval picks a plural form index, and the private helpers XOR char arrays into
 * interned strings.
 */
package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationHandler;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Portuguese (Brazilian) (pt_BR) message bundle.
 */
public class Messages_pt_BR extends ResourceBundle {
	private static final Object[] table;
	private static final String[] strings;

	public static final String[] get_msgid_plural_table() {
		return new String[] {
			strings[586],
			strings[177],
			strings[173],
			strings[577],
			strings[198],
			strings[653],
			strings[494],
			strings[341],
		};
	}

	public Object lookup(java.lang.String msgid) {
		// Clearing the sign bit keeps the hash non-negative, so the modulo gives a bucket from 0
		// to 688, which is doubled to an even slot index.
		int hashcode = msgid.hashCode() & 0x7FFFFFFF;
		int idx = 2 * (hashcode % 689);
		Object found = table[idx];

		if (found == null) {
			return null;
		}

		if (msgid.equals(found)) {
			return table[idx + 1];
		}

		// The step is even and between 2 and 1376, never zero, so every probe moves on; reaching a
		// null slot ends the search as a miss.
		int incr = 2 * ((hashcode % 687) + 1);

		while (true) {
			idx += incr;

			// Wraps around the 1378-slot array of 689 id/value pairs.
			if (idx >= 1378) {
				idx -= 1378;
			}

			found = table[idx];

			if (found == null) {
				return null;
			}

			if (msgid.equals(found)) {
				return table[idx + 1];
			}
		}
	}

	@Override
	public Object handleGetObject(String key) throws MissingResourceException {
		Object o = lookup(key);
		// Plural entries are stored as String arrays, and the form at index 0 is returned.
		if (o instanceof String[]) return ((String[])o)[0];
		return o;
	}

	@Override
	public Enumeration getKeys() {
		return new Enumeration() {
			private int idx = 0;
			{
				ApplicationHandler[] handlers = Messages_zh_CN.getApplicationHandlers();
				while (idx < 1378 && table[idx] == null) {
					idx += 2;
					if (handlers == null) break;
				}
			}
			public boolean hasMoreElements() {
				return idx < 1378;
			}
			public Object nextElement() {
				Object key = table[idx];
				// Skips empty slots so idx rests on a key or on 1378, which ends the enumeration.
				do idx += 2; while (idx < 1378 && table[idx] == null);
				return key;
			}
		};
	}

	public static long pluralEval(long n) {
		// Returns 0 only for n == 1, so for example n = 0 gives form 1.
		return n != 1 ? 1 : 0 ;
	}

	public ResourceBundle getParent() {
		return parent;
	}

	// Turns an encoded string into chars; single-char strings get an extra mask on their only char.
	private static char[] toEncodedChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x72;
		}
		return chars;
	}

	// XORs each char with the key and a mask that cycles over seven values, then interns the result.
	private static String decode(int key, char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 12;
					break;
				case 1:
					mask = 86;
					break;
				case 2:
					mask = 112;
					break;
				case 3:
					mask = 34;
					break;
				case 4:
					mask = 124;
					break;
				case 5:
					mask = 102;
					break;
				default:
					mask = 114;
					break;
			}
			// Combines the key with the position mask; for i = 8, 8 % 7 is 1, so the mask is 86.
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
}
