/* Stand-in for the station framework (see README): a request to activate a threat level. */
package com.tridiumx.entsec.threat;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;

/** A request to set a group's active threat level. */
public class BThreatLevelActivationJob extends BObject {
  final BOrd group;
  final BThreatLevelEntry level;
  final String stationName;

  /** Job setting the group at the ord to a level. */
  public BThreatLevelActivationJob(BOrd group, BThreatLevelEntry level, String stationName) {
    this.group = group;
    this.level = level;
    this.stationName = stationName;
  }
}
