/* Stand-in for the station framework (see README): a point in time. */
package javax.baja.sys;

import java.time.Instant;

/** A point in time in epoch millis; 0 is the null time. */
public final class BAbsTime extends BSimple {
  /** The null time. */
  public static final BAbsTime DEFAULT = new BAbsTime(0L);
  private final long millis;

  private BAbsTime(long millis) { this.millis = millis; }

  /** Time at epoch millis. */
  public static BAbsTime make(long millis) { return new BAbsTime(millis); }

  /** True for the null time. */
  public boolean isNull() { return millis == 0L; }

  /** Epoch millis. */
  public long getMillis() { return millis; }

  @Override public String toString() { return isNull() ? "null" : Instant.ofEpochMilli(millis).toString(); }
}
