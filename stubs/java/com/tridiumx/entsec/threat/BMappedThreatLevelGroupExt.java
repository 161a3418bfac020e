/* Stand-in for the station framework (see README): maps a threat-level group to its row. */
package com.tridiumx.entsec.threat;

import com.tridiumx.entsec.access.BAccessControlService;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.util.BUuid;

/** Maps the threat-level group holding it to a database row by uuid. */
public class BMappedThreatLevelGroupExt extends BComponent {
  /** Declared properties. */
  public static final Property uuid = declare(BMappedThreatLevelGroupExt.class, "uuid", BUuid.NULL);

  /** Row key. */
  public BUuid getUuid() { return (BUuid) get(uuid); }

  /** Sets the row key. */
  public void setUuid(BUuid v) { set(uuid, v); }

  /** The service writing mapped rows, or null when none is on the station. */
  public BAccessControlService getMappingService() {
    return (BAccessControlService) Sys.getService(BAccessControlService.TYPE);
  }
}
