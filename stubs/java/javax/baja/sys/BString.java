/* Stand-in for the station framework (see README): a string value. */
package javax.baja.sys;

/** A string value (null becomes empty). */
public final class BString extends BSimple {
  /** The empty string. */
  public static final BString DEFAULT = new BString("");
  private final String s;

  private BString(String s) { this.s = s; }

  /** String value of s. */
  public static BString make(String s) { return s == null || s.isEmpty() ? DEFAULT : new BString(s); }

  /** The string. */
  public String getString() { return s; }

  @Override public boolean equals(Object o) { return o instanceof BString && ((BString) o).s.equals(s); }

  @Override public int hashCode() { return s.hashCode(); }

  @Override public String toString() { return s; }
}
