package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationHandler;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_ko extends ResourceBundle {
  private static final String[] encodedStrings;
  public static final String[] get_msgid_plural_table() { return new String[] { encodedStrings[314], encodedStrings[126], encodedStrings[330], encodedStrings[125], encodedStrings[172], encodedStrings[527], encodedStrings[195], encodedStrings[540] }; }
  private static final Object[] table;
  public Object lookup (final String msgid) {
    int hash = msgid.hashCode() & 0x7fffffff;
    // Keys sit at even slots and values right after them, so the bucket is doubled. For example,
    // hash 1000 gives 1000 % 689 = 311, which is slot 622.
    int index = hash % 689 << 1;
    Object found = table[index];
    if (found == null)
      return null; // not found
    if (msgid.equals(found)) // Was it found at the first probe?
      return table[index+1];
    // Double hashing: keep stepping through the key/value pairs until the key or an empty slot is hit.
    int incr = hash % 687 + 1 << 1;
    do {
      index += incr;
      // Wraps around inside the 1378-slot table of 689 pairs.
      if (index >= 1378)
        index -= 1378;
      found = table[index];
      if (found == null)
        return null;
    } while (!msgid.equals(found));
    return table[index+1];
  }
  @Override
  public Object handleGetObject (String msgid) throws MissingResourceException {
    Object value = lookup(msgid);
    // Plural entries hold an array of forms, and a plain lookup returns the first one.
    if (value instanceof String[])
      return ((String[])value)[0];
    else
      return value;
  }
  @Override
  public Enumeration getKeys () {
    return
      new Enumeration() {
        private int index = 0;
        {
          ApplicationHandler[] handlers = Messages_zh_CN.XmlUtilExa();
          while (index < 1378 && Messages_ko.table[index]==null) {
            index += 2;
            if (handlers == null)
              break;
          }
        }
        @Override
        public boolean hasMoreElements () {
          return (index < 1378);
        }
        @Override
        public Object nextElement () {
          Object ret = table[index];
          // Skips empty pairs so that only stored keys are returned.
          do index += 2; while (index < 1378 && table[index]==null);
          return ret;
        }
      };
  }
  public static long pluralEval (long n) {
    // Every count selects plural form 0.
    return 0;
  }
  public ResourceBundle getParent () {
    return parent;
  }
  private static char[] toXorKeyChars (String code) {
    char[] chars = code.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 95;
    }
    return chars;
  }
  private static String decode (int shift, char[] chars) {
    int len = chars.length;
    int key;
    for (int index = 0; index < len; chars[index++] = (char)(key ^ shift)) {
      key = chars[index];
      // Each character is XORed with a key chosen by its position mod 7, then with shift.
      switch (index % 7) {
        case 0:
          key ^= 1;
          break;
        case 1:
          key ^= 17;
          break;
        case 2:
          key ^= 86;
          break;
        case 3:
          key ^= 96;
          break;
        case 4:
          key ^= 51;
          break;
        case 5:
          key ^= 70;
          break;
        default:
          key ^= 95;
          break;
      }
    }
    // Interning makes equal decoded strings share one instance.
    return new String(chars).intern();
  }
}
