/* Stand-in for the station framework (see README): the time ranges of one day. */
package javax.baja.schedule;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BTime;
import javax.baja.sys.Property;

/** The time ranges of one day, each a child component. */
public class BDaySchedule extends BComponent {
  /** Adds a time range [start, finish) with its value; a finish of 00:00 means the end of the day. */
  public void add(BTime start, BTime finish, BStatusBoolean value) {
    Range r = new Range();
    r.set(Range.start, start);
    r.set(Range.finish, finish);
    r.set(Range.value, value);
    String n = "time";
    for (int i = 1; get(n) != null; i++) n = "time" + i;
    add(n, r);
  }

  /** Value of the first range covering the second of the day, or null. */
  BStatusBoolean valueAt(int second) {
    for (Range r : getChildren(Range.class)) {
      int a = ((BTime) r.get(Range.start)).getSecondOfDay();
      int b = ((BTime) r.get(Range.finish)).getSecondOfDay();
      if (a <= second && second < (b == 0 ? 86400 : b)) return (BStatusBoolean) r.get(Range.value);
    }
    return null;
  }

  /** A time range of a day. */
  public static class Range extends BComponent {
    /** Declared properties. */
    public static final Property start = declare(Range.class, "start", BTime.make(0, 0, 0)),
        finish = declare(Range.class, "finish", BTime.make(0, 0, 0)),
        value = declare(Range.class, "value", new BStatusBoolean(false, BStatus.nullStatus));
  }
}
