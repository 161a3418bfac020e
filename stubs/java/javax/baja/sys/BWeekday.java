/* Stand-in for the station framework (see README): a day of the week. */
package javax.baja.sys;

/** A day of the week, 0 Sunday .. 6 Saturday. */
public final class BWeekday extends BEnum {
  private static final String[] TAGS = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
  private static final BWeekday[] DAYS = new BWeekday[7];

  static {
    for (int i = 0; i < 7; i++) DAYS[i] = new BWeekday(i);
  }

  private BWeekday(int i) { super(i, TAGS[i]); }

  /** Weekday of an ordinal, 0 Sunday .. 6 Saturday. */
  public static BWeekday make(int ordinal) { return DAYS[ordinal]; }
}
