/* Stand-in for the station framework (see README): a UUID value. */
package javax.baja.util;

import java.util.UUID;
import javax.baja.sys.BSimple;

/** A UUID value, equal by value. */
public final class BUuid extends BSimple {
  /** The all-zero UUID. */
  public static final BUuid NULL = make(0L, 0L);
  private final UUID u;

  private BUuid(UUID u) { this.u = u; }

  /** UUID of its two halves. */
  public static BUuid make(long msb, long lsb) { return new BUuid(new UUID(msb, lsb)); }

  /** UUID of its canonical text. */
  public static BUuid make(String s) { return new BUuid(UUID.fromString(s)); }

  /** Canonical text. */
  public String encodeToString() { return u.toString(); }

  @Override public boolean equals(Object o) { return o instanceof BUuid && ((BUuid) o).u.equals(u); }

  @Override public int hashCode() { return u.hashCode(); }

  @Override public String toString() { return u.toString(); }
}
