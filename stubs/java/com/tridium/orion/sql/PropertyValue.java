/* Stand-in for the station framework (see README): a property = value condition. */
package com.tridium.orion.sql;

import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;

/** A condition: the property equals the value. */
public class PropertyValue {
  private final Property p;
  private final BValue v;

  /** Condition property = value. */
  public PropertyValue(Property p, BValue v) {
    this.p = p;
    this.v = v;
  }

  /** True when the row meets the condition. */
  public boolean matches(BComplex row) { return v.equals(row.get(p)); }
}
