/* Stand-in for the station framework (see README): the security service with threat levels. */
package com.tridiumx.entsec;

import com.tridiumx.entsec.threat.BThreatLevelSetup;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

/** The security service: the threat-level groups container and the threat-level setup. */
public class BEnterpriseSecurityService extends BComponent {
  /** Type. */
  public static final Type TYPE = new Type(BEnterpriseSecurityService.class);
  /** Declared properties. */
  public static final Property threatLevelGroups =
      declare(BEnterpriseSecurityService.class, "threatLevelGroups", new BComponent()),
      threatLevelSetup = declare(BEnterpriseSecurityService.class, "threatLevelSetup", new BThreatLevelSetup());

  /** The threat-level setup. */
  public BThreatLevelSetup getThreatLevelSetup() { return (BThreatLevelSetup) get(threatLevelSetup); }
}
