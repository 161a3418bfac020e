/* Stand-in for the station framework (see README): the row of a threat-level group. */
package com.tridiumx.entsec.threat;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.OrionType;
import javax.baja.naming.BOrd;
import javax.baja.sys.Property;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/** The row of a threat-level group. */
public class BThreatLevelGroupRec extends BOrionObject {
  /** Declared properties. */
  public static final Property uuid = declare(BThreatLevelGroupRec.class, "uuid", BUuid.NULL, KEY),
      mappedOrd = declare(BThreatLevelGroupRec.class, "mappedOrd", BOrd.DEFAULT);
  /** Type. */
  public static final Type TYPE = new Type(BThreatLevelGroupRec.class);
  /** Table. */
  public static final OrionType ORION_TYPE = new OrionType(TYPE);

  /** Key. */
  public BUuid getUuid() { return (BUuid) get(uuid); }

  /** Sets the key. */
  public void setUuid(BUuid v) { set(uuid, v); }

  /** Ord of the group component. */
  public BOrd getMappedOrd() { return (BOrd) get(mappedOrd); }

  /** Sets the ord of the group component. */
  public void setMappedOrd(BOrd v) { set(mappedOrd, v); }
}
