/* Stand-in for the station framework (see README): a weekly on/off schedule. */
package javax.baja.schedule;

import java.util.Calendar;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Property;

/** A weekly boolean schedule: a day schedule per weekday, a default output and special events. */
public class BBooleanSchedule extends BComponent {
  /** Output when no range covers the present. */
  public static final Property defaultOutput =
      declare(BBooleanSchedule.class, "defaultOutput", new BStatusBoolean(false, BStatus.nullStatus));
  private static final Property[] DAYS = new Property[7];

  static {
    for (int i = 0; i < 7; i++) DAYS[i] = declare(BBooleanSchedule.class, BWeekday.make(i).getTag(), new BDaySchedule());
  }

  /** Special events. */
  public static final Property specialEvents = declare(BBooleanSchedule.class, "specialEvents", new BCompositeSchedule());
  private boolean alwaysEffective;

  /** The day schedule of a weekday. */
  public BDaySchedule get(BWeekday d) { return (BDaySchedule) get(DAYS[d.getOrdinal()]); }

  /** Sets the default output. */
  public void setDefaultOutput(BStatusBoolean v) { set(defaultOutput, v); }

  /** Sets whether the schedule is always effective. */
  public void setAlwaysEffective(boolean b) { alwaysEffective = b; }

  /** The special events container. */
  public BCompositeSchedule getSpecialEvents() { return (BCompositeSchedule) get(specialEvents); }

  /** The special events. */
  public BDailySchedule[] getSpecialEventsChildren() { return getSpecialEvents().getChildren(BDailySchedule.class); }

  /** Adds a special event. */
  public void addSpecialEvent(String name, BDailySchedule e) { getSpecialEvents().add(name, e); }

  /** Value of today's range covering the present (local time), else the default output. */
  public BStatusBoolean getOut() {
    Calendar c = Calendar.getInstance();
    int now = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    BStatusBoolean v = get(BWeekday.make(c.get(Calendar.DAY_OF_WEEK) - 1)).valueAt(now);
    return v != null ? v : (BStatusBoolean) get(defaultOutput);
  }
}
