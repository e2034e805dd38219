/*
 * Returns 0 or 1 with equal odds from one shared Random.
 */
package unnamed;

import java.util.Random;

public final class RandomBits {
  private static Random random;

  static {
    random = new Random();
  }

  public static int nextBit() {
    return random.nextInt(2);
  }
}
