/* Stand-in for the station framework (see README): a container of schedules. */
package javax.baja.schedule;

import javax.baja.sys.BComponent;

/** A container of schedules. */
public class BCompositeSchedule extends BComponent {
}
