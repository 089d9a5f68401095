/**
 * Fields are initialized in declaration order, so each allocateSlots call runs after all those
 * above it. Moving, inserting or removing a line changes which calls come before every later
 * constant.
 */
public interface Settings {
  public static final int backItemBase = ResourceTable.allocateSlots(2);
  public static final int acceptItemBase = ResourceTable.allocateSlots(2);
  public static final int exitItemBase = ResourceTable.allocateSlots(20);
  public static final int mainItemBase = ResourceTable.allocateSlots(14);
  public static final int dialogItemBase = ResourceTable.skipThenInitialize(10, 20);
  public static final int settingsItemBase = ResourceTable.allocateSlots(12);
  public static final int languageItemBase = ResourceTable.allocateSlots(14);
  public static final int helpItemBase = ResourceTable.allocateSlots(12);
  public static final int startupItemBase = ResourceTable.allocateSlots(6);
  public static final int rankingItemBase = ResourceTable.allocateSlots(6);
  public static final int pauseItemBase = ResourceTable.allocateSlots(20);
  public static final int iconImageBase = ResourceTable.allocateSlots(6);
  public static final int modeItemBase = ResourceTable.skipThenInitialize(12, 6);
  public static final int scoreItemBase = ResourceTable.skipThenInitialize(6, 8);
  /**
   * Declared last, so its two reserved blocks follow all the named ones.
   */
  public static final boolean RESERVED_TAIL = ResourceTable.initializeTrailing();

}
