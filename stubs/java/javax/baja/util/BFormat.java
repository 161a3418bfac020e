/* Stand-in for the station framework (see README): a display text. */
package javax.baja.util;

import javax.baja.sys.BSimple;

/** A display text. */
public final class BFormat extends BSimple {
  private final String s;

  private BFormat(String s) { this.s = s; }

  /** Format of a text. */
  public static BFormat make(String s) { return new BFormat(s); }

  @Override public String toString() { return s; }
}
