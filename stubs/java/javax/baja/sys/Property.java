/* Stand-in for the station framework (see README): a named slot of a complex. */
package javax.baja.sys;

/** A named slot of a complex: declared by its class or added to one instance. */
public final class Property {
  final String name;
  final BValue def;
  final int flags;

  Property(String name, BValue def, int flags) {
    this.name = name;
    this.def = def;
    this.flags = flags;
  }

  /** Slot name. */
  public String getName() { return name; }

  /** Flags given when the slot was declared or added. */
  public int getFlags() { return flags; }

  @Override public String toString() { return name; }
}
