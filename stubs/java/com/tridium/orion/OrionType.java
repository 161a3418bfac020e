/* Stand-in for the station framework (see README): a database table. */
package com.tridium.orion;

import javax.baja.sys.Type;

/** A database table, the rows of one type. */
public final class OrionType {
  final Type type;

  /** Table of a row type. */
  public OrionType(Type type) { this.type = type; }

  @Override public String toString() { return type.getTypeSpec(); }
}
