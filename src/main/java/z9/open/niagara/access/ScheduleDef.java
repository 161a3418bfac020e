package z9.open.niagara.access;

import java.util.List;

/** A weekly schedule: the intervals in which it is active. */
public final class ScheduleDef {

  /** One active interval on a set of weekdays. */
  public static final class WeeklyInterval {
    private final int daysMask;
    private final int startSecondOfDay;
    private final int endSecondOfDay;

    /** Days as a mask, bit 0 Sunday through bit 6 Saturday; times in seconds since midnight. */
    public WeeklyInterval(int daysMask, int startSecondOfDay, int endSecondOfDay) {
      this.daysMask = daysMask;
      this.startSecondOfDay = startSecondOfDay;
      this.endSecondOfDay = endSecondOfDay;
    }

    /** True when the interval is on the day of {@code dayBit} (1 Sunday .. 64 Saturday). */
    public boolean appliesTo(int dayBit) { return (daysMask & dayBit) != 0; }
    /** Start, in seconds since midnight. */
    public int getStartSecondOfDay() { return startSecondOfDay; }
    /** End, in seconds since midnight. */
    public int getEndSecondOfDay() { return endSecondOfDay; }
  }

  private final int unid;
  private final String name;
  private final List<WeeklyInterval> intervals;
  private final boolean closesOnHolidays;

  /** A schedule keyed by its z9 unid. */
  public ScheduleDef(int unid, String name, List<WeeklyInterval> intervals, boolean closesOnHolidays) {
    this.unid = unid;
    this.name = name;
    this.intervals = List.copyOf(intervals);
    this.closesOnHolidays = closesOnHolidays;
  }

  /** The schedule's z9 unid. */
  public int getUnid() { return unid; }
  /** Display name. */
  public String getName() { return name; }
  /** The active intervals. */
  public List<WeeklyInterval> getIntervals() { return intervals; }
  /** True when the schedule is inactive on holidays. */
  public boolean isClosesOnHolidays() { return closesOnHolidays; }
}
