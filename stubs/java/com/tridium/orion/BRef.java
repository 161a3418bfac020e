/* Stand-in for the station framework (see README): a reference to a row. */
package com.tridium.orion;

import java.util.Objects;
import javax.baja.sys.BSimple;

/** A reference to a row: type spec and key; equal type and id give equal refs. */
public final class BRef extends BSimple {
  /** The unbound reference. */
  public static final BRef NULL = new BRef(null, null);
  private final String type;
  private final BSimple id;

  private BRef(String type, BSimple id) {
    this.type = type;
    this.id = id;
  }

  /** Reference to the row of a type spec with a key. */
  public static BRef make(String typeSpec, BSimple id) { return new BRef(typeSpec, id); }

  /** Reference to a row (its type and first key). */
  public static BRef make(BIOrionObject o) {
    BOrionObject r = (BOrionObject) o;
    return make(r.getOrionType().type.getTypeSpec(), (BSimple) r.get(r.props(BOrionObject.KEY).get(0)));
  }

  /** True unless unbound. */
  public boolean isBound() { return id != null; }

  /** The key, or null when unbound. */
  public BSimple getId() { return id; }

  @Override public boolean equals(Object o) {
    return o instanceof BRef && Objects.equals(((BRef) o).type, type) && Objects.equals(((BRef) o).id, id);
  }

  @Override public int hashCode() { return Objects.hash(type, id); }

  @Override public String toString() { return id == null ? "null" : type + ":" + id; }
}
