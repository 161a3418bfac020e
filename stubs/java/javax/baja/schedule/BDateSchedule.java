/* Stand-in for the station framework (see README): one date of a calendar. */
package javax.baja.schedule;

import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.Property;

/** One date: month 0-11, day of month, year (-1: every year). */
public class BDateSchedule extends BComponent {
  /** Declared properties. */
  public static final Property month = declare(BDateSchedule.class, "month", BInteger.make(0)),
      day = declare(BDateSchedule.class, "day", BInteger.make(1)),
      year = declare(BDateSchedule.class, "year", BInteger.make(-1));

  /** Month 0-11. */
  public int getMonth() { return getInt(month); }

  /** Sets the month 0-11. */
  public void setMonth(int v) { setInt(month, v); }

  /** Day of month. */
  public int getDay() { return getInt(day); }

  /** Sets the day of month. */
  public void setDay(int v) { setInt(day, v); }

  /** Year, -1 when the date repeats every year. */
  public int getYear() { return getInt(year); }

  /** Sets the year. */
  public void setYear(int v) { setInt(year, v); }
}
