/* Stand-in for the station framework (see README): the row of an access right. */
package com.tridiumx.entsec.access.orion;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.BRef;
import com.tridium.orion.OrionType;
import com.tridiumx.entsec.threat.BThreatLevelEntry;
import com.tridiumx.entsec.threat.BThreatLevelOperationEnum;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/** The row of an access right (its name is unique). */
public class BAccessRight extends BOrionObject {
  /** Declared properties. */
  public static final Property accessRightId = declare(BAccessRight.class, "accessRightId", BUuid.NULL, KEY),
      accessRightName = declare(BAccessRight.class, "accessRightName", BString.DEFAULT, UNIQUE),
      acDescription = declare(BAccessRight.class, "acDescription", BString.DEFAULT),
      schedule = declare(BAccessRight.class, "schedule", BRef.NULL),
      threatLevelGroup = declare(BAccessRight.class, "threatLevelGroup", BRef.NULL),
      threatLevelOperation = declare(BAccessRight.class, "threatLevelOperation", BThreatLevelOperationEnum.normal),
      defaultAssignedThreatLevel = declare(BAccessRight.class, "defaultAssignedThreatLevel", BThreatLevelEntry.NULL);
  /** Type. */
  public static final Type TYPE = new Type(BAccessRight.class);
  /** Table. */
  public static final OrionType ORION_TYPE = new OrionType(TYPE);

  /** Key. */
  public BUuid getAccessRightId() { return (BUuid) get(accessRightId); }

  /** Sets the key. */
  public void setAccessRightId(BUuid v) { set(accessRightId, v); }

  /** Name. */
  public String getAccessRightName() { return getString(accessRightName); }

  /** Sets the name. */
  public void setAccessRightName(String v) { setString(accessRightName, v); }

  /** Description. */
  public String getAcDescription() { return getString(acDescription); }

  /** Sets the description. */
  public void setAcDescription(String v) { setString(acDescription, v); }

  /** Schedule. */
  public BRef getSchedule() { return (BRef) get(schedule); }

  /** Sets the schedule. */
  public void setSchedule(BRef v) { set(schedule, v); }

  /** Threat-level group. */
  public BRef getThreatLevelGroup() { return (BRef) get(threatLevelGroup); }

  /** Sets the threat-level group. */
  public void setThreatLevelGroup(BRef v) { set(threatLevelGroup, v); }

  /** Sets the threat-level operation. */
  public void setThreatLevelOperation(BThreatLevelOperationEnum v) { set(threatLevelOperation, v); }

  /** Sets the default assigned threat level. */
  public void setDefaultAssignedThreatLevel(BThreatLevelEntry v) { set(defaultAssignedThreatLevel, v); }
}
