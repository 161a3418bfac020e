package z9.open.niagara.access;

/** A holiday: a first date (month 1-12) and a number of days. */
public final class HolidayDef {
  private final int unid;
  private final int year;
  private final int month;
  private final int day;
  private final int numDays;
  private final boolean repeat;
  private final int numYearsRepeat;

  /** A holiday keyed by its z9 unid. */
  public HolidayDef(int unid, int year, int month, int day, int numDays, boolean repeat,
      int numYearsRepeat) {
    this.unid = unid;
    this.year = year;
    this.month = month;
    this.day = day;
    this.numDays = numDays;
    this.repeat = repeat;
    this.numYearsRepeat = numYearsRepeat;
  }

  /** The holiday's z9 unid. */
  public int getUnid() { return unid; }
  /** Year of the first day. */
  public int getYear() { return year; }
  /** Month of the first day, 1-12. */
  public int getMonth() { return month; }
  /** Day of month of the first day. */
  public int getDay() { return day; }
  /** Number of days. */
  public int getNumDays() { return numDays; }
  /** True when the holiday comes back every year. */
  public boolean isRepeat() { return repeat; }
  /** Number of years it repeats, 0 when not given. */
  public int getNumYearsRepeat() { return numYearsRepeat; }
}
