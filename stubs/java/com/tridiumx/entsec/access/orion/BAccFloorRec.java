/* Stand-in for the station framework (see README): the row of an elevator floor. */
package com.tridiumx.entsec.access.orion;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.OrionType;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/** The row of an elevator floor. */
public class BAccFloorRec extends BOrionObject {
  /** Declared properties. */
  public static final Property uuid = declare(BAccFloorRec.class, "uuid", BUuid.NULL, KEY),
      floorName = declare(BAccFloorRec.class, "floorName", BString.DEFAULT),
      elevatorName = declare(BAccFloorRec.class, "elevatorName", BString.DEFAULT),
      stationName = declare(BAccFloorRec.class, "stationName", BString.DEFAULT);
  /** Type. */
  public static final Type TYPE = new Type(BAccFloorRec.class);
  /** Table. */
  public static final OrionType ORION_TYPE = new OrionType(TYPE);

  /** Key. */
  public BUuid getUuid() { return (BUuid) get(uuid); }

  /** Floor name. */
  public String getFloorName() { return getString(floorName); }

  /** Elevator name. */
  public String getElevatorName() { return getString(elevatorName); }

  /** Station name. */
  public String getStationName() { return getString(stationName); }
}
