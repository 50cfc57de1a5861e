package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationHandler;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_ja extends ResourceBundle
{
	// hashtable of key/value pairs
	private static final Object[] table;

	// key strings
	private static final String[] keyStrings;


	/**
	 * The selector function for ngettext().
	 */
	public static long pluralEval (long n)
	{
		return 0;
	}

	/**
	 * Returns the keys that have plural forms.
	 */
	public static final String[] get_msgid_plural_table ()
	{
    	return new String[] { keyStrings[89], keyStrings[690], keyStrings[473], keyStrings[163], keyStrings[212], keyStrings[331], keyStrings[277], keyStrings[10] };
  }

	/**
	 * Hashtable lookup function.
	 */
	public Object lookup (String key)
	{
		// Clearing the sign bit keeps the remainders non-negative.
		int hash_val = key.hashCode() & 0x7fffffff;
		// The table has 689 slots, with each key at an even index and its value right after it.
		// Example: hash 1000 gives slot 311, index 622.
		int idx = (hash_val % 689) << 1;
		{
			Object found = table[idx];
			if (found == null) return null; // not found
			if (key.equals(found)) return table[idx + 1]; // found
		}
		// The step is 1 to 687 slots, doubled to stay on key positions, so it is never zero. The
		// loop ends only at an empty slot or a match.
		int incr = ((hash_val % 687) + 1) << 1;
		for (;;)
		{
			idx += incr;
			// 1378 is 689 slots times two entries.
			if (idx >= 1378) idx -= 1378;
			Object found = table[idx];
			if (found == null) return null; // not found
			if (key.equals(found)) return table[idx + 1]; // found
		}
	}

	/**
	 * getObject() method.
	 */
	@Override
	public Object handleGetObject (String key) throws MissingResourceException
	{
		Object obj = lookup(key);
		// Plural entries hold a String[], and the first form is returned.
		if (obj instanceof String[])
			obj = ((String[])obj)[0];
		return obj;
	}


	/**
	 * getKeys() method.
	 */
	@Override
	public Enumeration getKeys ()
	{
		return
			new Enumeration()
			{
				private int idx = 0;
				{
					ApplicationHandler[] handlers = Messages_zh_CN.XmlUtilExa();
					while (idx < 1378 && table[idx] == null)
					{
						idx += 2;
						if (handlers == null)
							break;
					}
				}
				@Override
				public boolean hasMoreElements ()
				{
					return (idx < 1378);
				}
				@Override
				public Object nextElement ()
				{
					Object key = table[idx];
					// Skip empty slots so idx stops at the next key or at 1378.
					do idx += 2; while (idx < 1378 && table[idx] == null);
					return key;
				}
			};
	}

	/**
	 * getParent() method.
	 */
	public ResourceBundle getParent ()
	{
		return parent;
	}

	// first decoding step for a single-character string
	private static char[] toXorChars (String val)
	{
		char[] src = val.toCharArray();
		if (src.length < 2)
			src[0] ^= 0x30;
		return src;
	}

	// XORs each character with the key and a position-dependent constant
	private static String decryptString (int k, char[] src)
	{
		int index = 0;
		int klen = src.length;
		
		while (index < klen)
		{
			switch (index % 7)
			{
			case 0:
				src[index] ^= (0x21 ^ k);
				break;
			case 1:
				src[index] ^= (0x34 ^ k);
				break;
			case 2:
				src[index] ^= (0x32 ^ k);
				break;
			case 3:
				src[index] ^= (0x5E ^ k);
				break;
			case 4:
				src[index] ^= (0x70 ^ k);
				break;
			case 5:
				src[index] ^= (0x6D ^ k);
				break;
			default: // case 6
				src[index] ^= (0x30 ^ k);
				break;
			}
			index++;
		}
		return new String(src).intern();
	}

}
