/* Stand-in for the station framework (see README): an int value. */
package javax.baja.sys;

/** An int value. */
public final class BInteger extends BSimple {
  private final int i;

  private BInteger(int i) { this.i = i; }

  /** Int value of i. */
  public static BInteger make(int i) { return new BInteger(i); }

  /** The int. */
  public int getInt() { return i; }

  @Override public String toString() { return String.valueOf(i); }
}
