/* Stand-in for the station framework (see README): the row of a schedule. */
package com.tridiumx.entsec.orionTools;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.OrionType;
import javax.baja.naming.BOrd;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/** The row of a schedule. */
public class BScheduleRec extends BOrionObject {
  /** Declared properties. */
  public static final Property uuid = declare(BScheduleRec.class, "uuid", BUuid.NULL, KEY),
      scheduleName = declare(BScheduleRec.class, "scheduleName", BString.DEFAULT),
      stationName = declare(BScheduleRec.class, "stationName", BString.DEFAULT),
      mappedOrd = declare(BScheduleRec.class, "mappedOrd", BOrd.DEFAULT);
  /** Type. */
  public static final Type TYPE = new Type(BScheduleRec.class);
  /** Table. */
  public static final OrionType ORION_TYPE = new OrionType(TYPE);

  /** Key. */
  public BUuid getUuid() { return (BUuid) get(uuid); }

  /** Sets the key. */
  public void setUuid(BUuid v) { set(uuid, v); }

  /** Schedule name. */
  public String getScheduleName() { return getString(scheduleName); }

  /** Sets the schedule name. */
  public void setScheduleName(String v) { setString(scheduleName, v); }

  /** Station name. */
  public String getStationName() { return getString(stationName); }

  /** Sets the station name. */
  public void setStationName(String v) { setString(stationName, v); }

  /** Ord of the schedule component. */
  public BOrd getMappedOrd() { return (BOrd) get(mappedOrd); }

  /** Sets the ord of the schedule component. */
  public void setMappedOrd(BOrd v) { set(mappedOrd, v); }
}
