/* Stand-in for the station framework (see README): the result of resolving an ord. */
package javax.baja.naming;

import javax.baja.sys.BObject;

/** The result of resolving an ord. */
public class OrdTarget {
  private final BObject o;

  OrdTarget(BObject o) { this.o = o; }

  /** The object found, or null. */
  public BObject get() { return o; }
}
