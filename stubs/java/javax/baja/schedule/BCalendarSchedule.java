/* Stand-in for the station framework (see README): a set of dates. */
package javax.baja.schedule;

import javax.baja.sys.BComponent;

/** A set of dates: its BDateSchedule children. */
public class BCalendarSchedule extends BComponent {
}
