/* Stand-in for the station framework (see README): the row granting a person an access right. */
package com.tridiumx.entsec.access.orion;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.BRef;
import com.tridium.orion.OrionType;
import com.tridiumx.entsec.threat.BThreatLevelEntry;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

/** Grants a person an access right; keyed by both references. */
public class BPersonAccJoin extends BOrionObject {
  /** Declared properties. */
  public static final Property person = declare(BPersonAccJoin.class, "person", BRef.NULL, KEY),
      accessRight = declare(BPersonAccJoin.class, "accessRight", BRef.NULL, KEY),
      assignedThreatLevel = declare(BPersonAccJoin.class, "assignedThreatLevel", BThreatLevelEntry.NULL),
      startDate = declare(BPersonAccJoin.class, "startDate", BAbsTime.DEFAULT),
      endDate = declare(BPersonAccJoin.class, "endDate", BAbsTime.DEFAULT);
  /** Type. */
  public static final Type TYPE = new Type(BPersonAccJoin.class);
  /** Table. */
  public static final OrionType ORION_TYPE = new OrionType(TYPE);

  /** The person. */
  public BRef getPerson() { return (BRef) get(person); }

  /** Sets the person. */
  public void setPerson(BRef v) { set(person, v); }

  /** The access right. */
  public BRef getAccessRight() { return (BRef) get(accessRight); }

  /** Sets the access right. */
  public void setAccessRight(BRef v) { set(accessRight, v); }

  /** Threat level the person may pass at. */
  public BThreatLevelEntry getAssignedThreatLevel() { return (BThreatLevelEntry) get(assignedThreatLevel); }

  /** Sets the threat level the person may pass at. */
  public void setAssignedThreatLevel(BThreatLevelEntry v) { set(assignedThreatLevel, v); }

  /** Start of the grant. */
  public BAbsTime getStartDate() { return (BAbsTime) get(startDate); }

  /** End of the grant. */
  public BAbsTime getEndDate() { return (BAbsTime) get(endDate); }
}
