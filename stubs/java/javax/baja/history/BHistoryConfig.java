/* Stand-in for the station framework (see README): a history configuration. */
package javax.baja.history;

import javax.baja.sys.BSimple;

/** A history configuration: capacity and full policy. */
public final class BHistoryConfig extends BSimple {
  private final BCapacity capacity;
  private final BFullPolicy policy;

  /** A configuration. */
  public BHistoryConfig(BCapacity capacity, BFullPolicy policy) {
    this.capacity = capacity;
    this.policy = policy;
  }

  @Override public String toString() { return capacity + ", " + policy; }
}
