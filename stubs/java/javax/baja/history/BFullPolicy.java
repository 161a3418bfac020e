/* Stand-in for the station framework (see README): what a full history does. */
package javax.baja.history;

import javax.baja.sys.BEnum;

/** What a full history does. */
public final class BFullPolicy extends BEnum {
  /** Drop the oldest record. */
  public static final BFullPolicy roll = new BFullPolicy(0, "roll");

  private BFullPolicy(int o, String t) { super(o, t); }
}
