/* Stand-in for the station framework (see README): a history capacity. */
package javax.baja.history;

import javax.baja.sys.BSimple;

/** A history capacity in records. */
public final class BCapacity extends BSimple {
  private final int records;

  private BCapacity(int records) { this.records = records; }

  /** Capacity of n records. */
  public static BCapacity makeByRecordCount(int n) { return new BCapacity(n); }

  @Override public String toString() { return records + " records"; }
}
