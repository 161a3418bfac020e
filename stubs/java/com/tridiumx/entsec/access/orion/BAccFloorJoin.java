/* Stand-in for the station framework (see README): the row joining an access right to an elevator floor. */
package com.tridiumx.entsec.access.orion;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.BRef;
import com.tridium.orion.OrionType;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

/** Joins an access right to an elevator floor; keyed by both references. */
public class BAccFloorJoin extends BOrionObject {
  /** Declared properties. */
  public static final Property accessRight = declare(BAccFloorJoin.class, "accessRight", BRef.NULL, KEY),
      floor = declare(BAccFloorJoin.class, "floor", BRef.NULL, KEY);
  /** Type. */
  public static final Type TYPE = new Type(BAccFloorJoin.class);
  /** Table. */
  public static final OrionType ORION_TYPE = new OrionType(TYPE);

  /** The access right. */
  public BRef getAccessRight() { return (BRef) get(accessRight); }

  /** The floor. */
  public BRef getFloor() { return (BRef) get(floor); }
}
