/* Stand-in for the station framework (see README): the row of an access zone. */
package com.tridiumx.entsec.access.orion;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.OrionType;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/** The row of an access zone. */
public class BAccessZoneRec extends BOrionObject {
  /** Declared properties. */
  public static final Property uuid = declare(BAccessZoneRec.class, "uuid", BUuid.NULL, KEY),
      zoneName = declare(BAccessZoneRec.class, "zoneName", BString.DEFAULT),
      stationName = declare(BAccessZoneRec.class, "stationName", BString.DEFAULT);
  /** Type. */
  public static final Type TYPE = new Type(BAccessZoneRec.class);
  /** Table. */
  public static final OrionType ORION_TYPE = new OrionType(TYPE);

  /** Key. */
  public BUuid getUuid() { return (BUuid) get(uuid); }

  /** Zone name. */
  public String getZoneName() { return getString(zoneName); }

  /** Station name. */
  public String getStationName() { return getString(stationName); }
}
