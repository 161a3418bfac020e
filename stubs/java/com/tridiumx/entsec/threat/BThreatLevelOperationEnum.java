/* Stand-in for the station framework (see README): how an access right meets a threat level. */
package com.tridiumx.entsec.threat;

import javax.baja.sys.BEnum;

/** How an access right meets the threat level of its group. */
public final class BThreatLevelOperationEnum extends BEnum {
  /** Normal. */
  public static final BThreatLevelOperationEnum normal = new BThreatLevelOperationEnum(0, "normal");

  private BThreatLevelOperationEnum(int o, String t) { super(o, t); }
}
