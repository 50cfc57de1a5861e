package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationHandler;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_es_ES extends ResourceBundle {

  private static final Object table[];
  private static final String[] decodedStrings;

  // Open-addressing hash table with double hashing: keys at even slots, values at the following odd slots.
  public Object lookup(String key) {
    // Precedence makes this (hash % 689) << 1, so the probe always starts on an even key slot from
    // 0 to 1376.
    int idx = (key.hashCode() & 0x7fffffff) % 689 << 1;
    Object value = table[idx];
    if(value == null)
      return null;
    if(key.equals(value))
      return table[idx + 1];
    // The step is even and at least 2, so probing stays on key slots and always moves; an empty
    // key slot ends the search with null.
    int incr = (key.hashCode() & 0x7fffffff) % 687 + 1 << 1;
    do {
      idx += incr;
      if(idx >= 2 * 689)
        idx -= 2 * 689;
      value = table[idx];
      if(value == null)
        return null;
      if(key.equals(value))
        return table[idx + 1];
    }
    while(true);
  }

  public ResourceBundle getParent() {
    return parent;
  }


  @Override
  public Object handleGetObject(String key) throws MissingResourceException {
    Object obj = lookup(key);
    // When the stored value is an array, only its first element is returned.
    return obj instanceof String[] ? ((String[])obj)[0] : obj;
  }


  @Override
  public Enumeration getKeys() {
    return new Enumeration() {
      private int idx;

      {
        ApplicationHandler[] handlers = Messages_zh_CN.XmlUtilExa();
        idx = 0;
        // Skips leading empty slots so idx starts on the first stored key.
        while(idx < 2 * 689 && table[idx] == null) {
          idx += 2;
          if(handlers == null)
            break;
        }
      }

      @Override
      public boolean hasMoreElements() {
        return idx < 2 * 689;
      }

      @Override
      public Object nextElement() {
        Object key = table[idx];
        // Moves to the next occupied key slot, or past the end.
        do
          idx += 2;
        while(idx < 2 * 689 && table[idx] == null);
        return key;
      }
    };
  }


  public static long pluralEval(long n) {
    // Gives index 0 for n == 1 and 1 otherwise, so 0 and 2 both give 1.
    return n != 1 ? 1 : 0;
  }

  public static final String[] get_msgid_plural_table() { return new String[] {
  decodedStrings[571], decodedStrings[129], decodedStrings[505], decodedStrings[392],
  decodedStrings[76], decodedStrings[172], decodedStrings[411], decodedStrings[443]
  }; }
  
  // XORs each char in place with the given seed and a key that cycles every 7 positions.
  private static String decodeString(int i, char[] cs) {
    int t = cs.length;
    for(int b=0;;) {
      char[] target;
      int pos, key;
      if(t <= b)
        return new String(cs).intern();
        target = cs;
        pos = b;
        // Case 6 falls to default.
        switch(b % 7) {
          default:
            key = 91;
            break;

          case 1:
            key = 49;
            break;

          case 2:
            key = 22;
            break;

          case 3:
            key = 43;
            break;

          case 4:
            key = 78;
            break;

          case 5:
            key = 40;
            break;

          case 0:
            key = 122;
            break;
        }

      // XOR is its own inverse, so a second pass with the same seed restores the input.
      target[pos] = (char)((char)((char)(key ^ i) ^ cs[b]));
      b++;
    }
  }

  private static char[] toScrambledChars(String s) {
    char[] cs = s.toCharArray();
    if (cs.length < 2)
      cs[0] = (char) (cs[0] ^ '[');
    return cs;
  }

}
