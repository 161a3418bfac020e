/* Stand-in for the station framework (see README): the access-control service and its database. */
package com.tridiumx.entsec.access;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.OrionSession;
import com.tridium.orion.OrionType;
import com.tridiumx.entsec.orionTools.BMappedScheduleExt;
import com.tridiumx.entsec.orionTools.BScheduleRec;
import com.tridiumx.entsec.threat.BMappedThreatLevelGroupExt;
import com.tridiumx.entsec.threat.BThreatLevelGroup;
import com.tridiumx.entsec.threat.BThreatLevelGroupRec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The access-control service: holds one in-memory database and maps components to rows. */
public class BAccessControlService extends BComponent {
  /** Type. */
  public static final Type TYPE = new Type(BAccessControlService.class);
  private final Map<OrionType, List<BOrionObject>> db = new HashMap<>();

  /** Opens a session on this service's database. */
  public OrionSession createSession(Object cx) { return new OrionSession(db); }

  /** Writes the row of a mapped threat-level group or schedule (by its mapped ext). */
  public void mappedPersist(BComponent c) {
    if (c instanceof BThreatLevelGroup) {
      BThreatLevelGroupRec rec = new BThreatLevelGroupRec();
      rec.setUuid(c.getChildren(BMappedThreatLevelGroupExt.class)[0].getUuid());
      rec.setMappedOrd(c.getSlotPathOrd());
      createSession(null).persist(rec);
      return;
    }
    BScheduleRec rec = new BScheduleRec();
    rec.setUuid(c.getChildren(BMappedScheduleExt.class)[0].getUuid());
    rec.setScheduleName(c.getParent() instanceof BComponent
        ? ((BComponent) c.getParent()).getDisplayName(c.getPropertyInParent()) : c.getName());
    rec.setStationName(Sys.getStation().getStationName());
    rec.setMappedOrd(c.getSlotPathOrd());
    createSession(null).persist(rec);
  }
}
