/*
 * Supplies English messages as a ResourceBundle backed by a fixed ten-slot hash table. A static
 * initializer XOR-decodes seven strings in length-prefixed chunks over two passes, then places
 * keys at even slots and their values at the following odd slots. lookup hashes a key to one even
 * slot and returns the next slot on a match, handleGetObject reduces plural arrays to the first
 * form, and getKeys walks the non-empty even slots.
 */
package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationHandler;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_en extends ResourceBundle {
  private static final String[] strings;

  public static final String[] get_msgid_plural_table() {
    return new String[] {
        strings[5]
    };
  }

  /**
   * Even slots hold keys and each odd slot holds the value for the key before it; a String[] value
   * holds singular and plural forms.
   */
  private static final Object[] table;

  // Decodes the message strings chunk by chunk and fills the lookup table.
  static {
    String[] decoded = new String[7];
    int count = 0;
    String encoded = "";
    int length = "".length();
    // Each later chunk's length is the char just before that chunk; only the first length is fixed
    // here.
    char chunkLength = '\u0010';
    int pos = -1;
    outer:
    while (true) {
      int prefix = 118;
      pos++;
      String chunk = encoded.substring(pos, pos + chunkLength);
      int stage = -1;
      while (true) {
        String s = decode(prefix, toKeyChars(chunk));
        switch (stage) {
          case 0 :
            decoded[count++] = s;
            // On a match, pos now sits on the next chunk's length char, so reading it lets the
            // loop decode that chunk.
            if ((pos += chunkLength) < length) {
              chunkLength = encoded.charAt(pos);
              break;
            }
            strings = decoded;
            Object[] entries = new Object[10];
            entries[0] = "";
            entries[1] = strings[6];
            entries[2] = strings[2];
            entries[3] = strings[1];
            entries[8] = strings[3];
            entries[9] = new String[] { strings[0], strings[4] };
            table = entries;
            break outer;
          default :
            decoded[count++] = s;
            if ((pos += chunkLength) < length) {
              chunkLength = encoded.charAt(pos);
              continue outer;
            }
            // When the first source runs out, decoding switches to a second source with prefix 43,
            // and stage 0 makes its end build the table.
            encoded = "";
            length = "".length();
            chunkLength = '$';
            pos = -1;
            break;
        }
        prefix = 43;
        pos++;
        chunk = encoded.substring(pos, pos + chunkLength);
        stage = 0;
      }
    }
  }

  public Object lookup(String key) {
    // Masking keeps the hash non-negative, % 5 picks bucket 0–4 and the shift doubles it to an
    // even slot; bucket 4 gives key slot 8, value slot 9. There is no probing, so a different key
    // stored there yields null.
    int index = (key.hashCode() & 0x7fffffff) % 5 << 1;
    Object value = table[index];
    if (value != null && key.equals(value))
      return table[index + 1];
    return null;
  }

  public Object handleGetObject(String key) throws MissingResourceException {
    Object value = lookup(key);
    // Plural entries answer plain lookups with their singular form.
    if (value instanceof String[])
      return ((String[]) value)[0];
    return value;
  }

  public Enumeration getKeys() {
    return new Enumeration() {
      private int idx = 0;
      { ApplicationHandler[] handlers = Messages_zh_CN.XmlUtilExa();
      { while (idx < 10) {
        if (table[idx] != null) break;
        idx += 2;
        if (handlers == null)
        break;
      }
      } }

      public boolean hasMoreElements() {
        return idx < 10;
      }

      public Object nextElement() {
        Object key = table[idx];
        // Skipping empty key slots here lets hasMoreElements see either the next key or the end.
        do idx += 2; while (idx < 10 && table[idx] == null);
        return key;
      }
    };
  }

  public static long pluralEval(long n) {
    // English rule: n == 1 selects form 0 and every other count, including 0, selects form 1.
    return (long) ((n != 1) ? 1 : 0);
  }

  public ResourceBundle getParent() {
    return parent;
  }

  private static char[] toKeyChars(String data) {
    char[] result = data.toCharArray();
    // Only one-char chunks get this extra XOR before decoding.
    if (result.length < 2)
      result[0] ^= '\026';
    return result;
  }

  // XORs each char with the prefix combined with a 7-entry repeating key.
  private static String decode(int prefix, char[] data) {
    for (int j = 0; j < data.length; j++) {
      char c = data[j];
      char c2 = 0;
      switch (j % 7) {
        case 0 :
          c2 = 8;
          break;
        case 1 :
          c2 = 't';
          break;
        case 2 :
          c2 = 62;
          break;
        case 3 :
          c2 = 28;
          break;
        case 4 :
          c2 = 'f';
          break;
        case 5 :
          c2 = 'A';
          break;
        default :
          c2 = 22;
      }
      // The key char is XORed with the pass prefix first; interning makes equal decoded strings
      // share one instance.
      data[j] = (char)(c ^ (prefix ^ c2));
    }

    return new String(data).intern();
  }
}
