package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationHandler;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_de extends ResourceBundle {
  private static final String[] localizedStrings;

  static public final String[] get_msgid_plural_table() {
    return new String[] {
      localizedStrings[334],
      localizedStrings[258],
      localizedStrings[511],
      localizedStrings[238],
      localizedStrings[661],
      localizedStrings[526],
      localizedStrings[284],
      localizedStrings[109]
    };
  }


  public Object lookup (String key) {
    int hashcode = key.hashCode();
    // Open addressing with double hashing; keys sit at even indices, values right after them.
    int idx = ((hashcode & 0x7FFFFFFF) % 689) << 1;
    Object h = table[idx];
    if (h == null)
      return null;
    if (key.equals(h))
      return table[idx+1];
    // The step is 2 to 1374 and always even, so probing stays on key slots and always moves. For
    // hashcode 1000: start (311)*2 = 622, step (313+1)*2 = 628.
    int incr = ((hashcode & 0x7FFFFFFF) % 687 + 1) << 1;
    for (;;) {
      // 1378 is 689 slots times two, so the index wraps within the table.
      idx += incr; if (idx >= 1378) idx -= 1378;
      h = table[idx];
      // An empty slot ends the probe, so the key is absent.
      if (h == null)
        return null;
      if (key.equals(h))
        return table[idx+1];
    }
  }

  // Supply "Object handleGetObject(String)".
  @Override
  public Object handleGetObject (String key) throws MissingResourceException {
    Object found = this.lookup(key);
    // Plural entries are stored as String[]; only the first form is returned here.
    if (found instanceof String[]) return ((String[])found)[0]; else return found;
  }

  // Supply "Enumeration getKeys()".
  @Override
  public Enumeration getKeys () {
    return new Enumeration() {
      private int idx;
      {
        ApplicationHandler[] handlers = Messages_zh_CN.XmlUtilExa();
        idx = 0;
        while (idx < 1378 && table[idx] == null) {
          idx+=2;
          if (handlers == null) break;
        }
      }
      @Override
      public boolean hasMoreElements () {
        return (idx < 1378);
      }
      @Override
      public Object nextElement () {
        Object key = table[idx];
        for (;;) {
          // Skips empty slots so only keys are returned.
          idx+=2; if (idx >= 1378) break; if (table[idx] != null) break;
        }
        return key;
      }
    };
  }

  // Plural forms.
  public static long pluralEval (long n) {
    // Two forms: index 0 only for n == 1, index 1 for everything else, including 0 and negatives.
    return n != 1 ? 1 : 0;
  }

  public ResourceBundle getParent() {
    return parent;
  }

  // Hash table.
  private static final Object[] table;

  // Scrambling.
  private static char[] toScrambledChars (String value) {
    char scrambledChars[] = value.toCharArray();
    if (scrambledChars.length < 2)
      scrambledChars[0] ^= 7;
    return scrambledChars;
  }
  private static String decodeString (int index, char replacedChars[]) {
    int n = replacedChars.length;
    char[] scrambledChars = replacedChars;
    int i = index;
    int k = 0;
    while (n > k) {
      int j;
      switch (k % 7) {
        case 0: j = 0x35; break;
        case 1: j = 0x39; break;
        case 2: j = 0x21; break;
        case 3: j = 0x59; break;
        case 4: j = 0x12; break;
        case 5: j = 0x4a; break;
        default: j = 0x07; break;
      }
      // XOR with the same index and cycle gives back the input, so one pass both scrambles and
      // unscrambles.
      scrambledChars[k] = (char)(scrambledChars[k]^(i ^ j));
      k++;
    }
    return new String(scrambledChars).intern();
  }
}
