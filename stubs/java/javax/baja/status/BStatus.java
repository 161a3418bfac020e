/* Stand-in for the station framework (see README): the status of a value. */
package javax.baja.status;

import javax.baja.sys.BSimple;

/** The status of a value: ok or null. */
public final class BStatus extends BSimple {
  /** Null (no value). */
  public static final BStatus nullStatus = new BStatus(true);
  /** Ok. */
  public static final BStatus ok = new BStatus(false);
  private final boolean isNull;

  private BStatus(boolean isNull) { this.isNull = isNull; }

  /** True for the null status. */
  public boolean isNull() { return isNull; }

  @Override public String toString() { return isNull ? "{null}" : "{ok}"; }
}
