/* Stand-in for the station framework (see README): the priority level driving a point. */
package javax.baja.control.enums;

import javax.baja.sys.BEnum;

/** The priority level driving a point. */
public final class BPriorityLevel extends BEnum {
  /** Fallback (no priority level active). */
  public static final BPriorityLevel fallback = new BPriorityLevel(17, "fallback");

  private BPriorityLevel(int o, String t) { super(o, t); }
}
