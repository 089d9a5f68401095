/**
 * Fields are initialized in declaration order, so each initializeCounter call runs after all those
 * above it. Moving, inserting or removing a line changes which calls come before every later
 * constant.
 */
public interface Settings {
  public static final int PAIR_BLOCK = Counters.initializeCounter(2);
  public static final int SECOND_PAIR_BLOCK = Counters.initializeCounter(2);
  public static final int TWENTY_BLOCK = Counters.initializeCounter(20);
  public static final int GERM_SEED_COUNTER = Counters.initializeCounter(14);
  public static final int SECOND_TWENTY_BLOCK = skipThenInitialize(10, 20);
  public static final int TWELVE_BLOCK = Counters.initializeCounter(12);
  public static final int FOURTEEN_BLOCK = Counters.initializeCounter(14);
  public static final int SECOND_TWELVE_BLOCK = Counters.initializeCounter(12);
  public static final int SIX_BLOCK = Counters.initializeCounter(6);
  public static final int SECOND_SIX_BLOCK = Counters.initializeCounter(6);
  public static final int THIRD_TWENTY_BLOCK = Counters.initializeCounter(20);
  public static final int THIRD_SIX_BLOCK = Counters.initializeCounter(6);
  public static final int FOURTH_SIX_BLOCK = skipThenInitialize(12, 6);
  public static final int PROPAGATION_COUNTER = skipThenInitialize(6, 8);
  /**
   * Declared last, so its two reserved blocks follow all the named ones.
   */
  public static final boolean RESERVED_TAIL = initializeTrailing();

  /** Reserves an unused block of the first size, then returns the counter for the second. */
  static int skipThenInitialize(final int skipped, final int size) {
    Counters.initializeCounter(skipped);
    return Counters.initializeCounter(size);
  }

  /** Reserves the two trailing blocks that have no constant of their own. */
  static boolean initializeTrailing() {
    Counters.initializeCounter(8);
    Counters.initializeCounter(8);
    return true;
  }
}
