/* Stand-in for the station framework (see README): base of the row classes. */
package com.tridium.orion;

import java.util.ArrayList;
import java.util.List;
import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;

/** A row: declared properties, some flagged KEY (its identity) or UNIQUE, and a hidden row id. */
public abstract class BOrionObject extends BComplex implements BIOrionObject {
  /** Flag of a key property. */
  protected static final int KEY = 1 << 16;
  /** Flag of a property whose value no two rows share. */
  protected static final int UNIQUE = 1 << 17;
  long rowId;

  /** The table named by the class's static ORION_TYPE. */
  @Override public OrionType getOrionType() {
    try {
      return (OrionType) getClass().getField("ORION_TYPE").get(null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Called by persist before the row is stored. */
  protected void beforePersist(OrionSession s) {
  }

  List<Property> props(int flag) {
    List<Property> out = new ArrayList<>();
    for (Property p : getPropertiesArray()) if ((p.getFlags() & flag) != 0) out.add(p);
    return out;
  }

  /** Key values, or the row id for a row without keys. */
  Object identity() {
    List<BValue> k = new ArrayList<>();
    for (Property p : props(KEY)) k.add(get(p));
    return k.isEmpty() ? (Object) rowId : k;
  }

  BOrionObject copy() {
    BOrionObject c = (BOrionObject) newCopy();
    c.rowId = rowId;
    return c;
  }
}
