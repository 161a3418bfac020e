/* Stand-in for the station framework (see README): a special event, a day on a set of dates. */
package javax.baja.schedule;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;

/** A special event: the time ranges of a day, on a set of dates. */
public class BDailySchedule extends BComponent {
  /** Declared properties. */
  public static final Property day = declare(BDailySchedule.class, "day", new BDaySchedule()),
      days = declare(BDailySchedule.class, "days", new BCalendarSchedule());

  /** Sets the time ranges. */
  public void setDay(BDaySchedule v) { set(day, v); }

  /** Sets the dates. */
  public void setDays(BCalendarSchedule v) { set(days, v); }
}
