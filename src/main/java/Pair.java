/**
 * Mutable pair of int fields, set and read directly within the package.
 */
public final class Pair {
   int first;
   int second;
}
