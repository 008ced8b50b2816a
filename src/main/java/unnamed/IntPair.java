/*
 * Mutable holder for two int values, x and y.
 */
package unnamed;

public class IntPair {
   int x;
   int y;

   IntPair(int x, int y) {
      this.x = x;
      this.y = y;
   }
}
