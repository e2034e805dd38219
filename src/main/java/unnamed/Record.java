/*
 * Holds a named byte value. Equality and hash cover name, prefix and bytes but ignore value, and
 * the text form is the prefix followed by the bytes in base64.
 */
package unnamed;

import okio.ByteString;

final class Record {
  ByteString bytes;
  String name;
  String prefix;
  String value;

  @Override public boolean equals(Object other) {
    return other instanceof Record
        && name.equals(((Record) other).name)
        && prefix.equals(((Record) other).prefix)
        && bytes.equals(((Record) other).bytes);
  }

  @Override public int hashCode() {
    int result = 17;
    result = 31 * result + name.hashCode();
    result = 31 * result + prefix.hashCode();
    result = 31 * result + bytes.hashCode();
    return result;
  }

  @Override public String toString() {
    return prefix + bytes.base64();
  }
}
