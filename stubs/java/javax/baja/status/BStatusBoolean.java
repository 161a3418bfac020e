/* Stand-in for the station framework (see README): a boolean with a status. */
package javax.baja.status;

import javax.baja.sys.BSimple;

/** A boolean with a status. */
public final class BStatusBoolean extends BSimple {
  private final boolean value;
  private final BStatus status;

  /** The value with status ok. */
  public BStatusBoolean(boolean value) { this(value, BStatus.ok); }

  /** The value with a status. */
  public BStatusBoolean(boolean value, BStatus status) {
    this.value = value;
    this.status = status;
  }

  /** Value. */
  public boolean getValue() { return value; }

  /** Status. */
  public BStatus getStatus() { return status; }

  @Override public String toString() { return value + " " + status; }
}
