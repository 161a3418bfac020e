/* Stand-in for the station framework (see README): an ord, the address of an object. */
package javax.baja.naming;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;

/** An ord: {@code slot:/a/b} (slot path) or {@code h:<n>} (handle), resolved from the station root. */
public final class BOrd extends BSimple {
  /** The null ord. */
  public static final BOrd DEFAULT = new BOrd("null");
  private final String s;

  private BOrd(String s) { this.s = s; }

  /** Ord of a string. */
  public static BOrd make(String s) { return new BOrd(s); }

  /** Resolves from the station root; the target holds null when nothing is found. */
  public OrdTarget resolve(BObject base, Object cx) {
    BObject o = Sys.getStation();
    if (o == null) return new OrdTarget(null);
    if (s.startsWith("h:")) return new OrdTarget(find((BComponent) o));
    if (!s.startsWith("slot:")) return new OrdTarget(null);
    for (String n : s.substring(5).split("/")) {
      if (!n.isEmpty()) o = o instanceof BComplex ? ((BComplex) o).get(n) : null;
    }
    return new OrdTarget(o);
  }

  private BComponent find(BComponent c) {
    if (c.getHandleOrd().equals(this)) return c;
    for (BComponent k : c.getChildren(BComponent.class)) {
      BComponent f = find(k);
      if (f != null) return f;
    }
    return null;
  }

  @Override public boolean equals(Object o) { return o instanceof BOrd && ((BOrd) o).s.equals(s); }

  @Override public int hashCode() { return s.hashCode(); }

  @Override public String toString() { return s; }
}
