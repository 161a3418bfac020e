/* Stand-in for the station framework (see README): badge status. */
package com.tridiumx.entsec.access.orion;

import javax.baja.sys.BEnum;

/** Badge status. */
public final class BBadgeStatus extends BEnum {
  /** Active. */
  public static final BBadgeStatus active = new BBadgeStatus(0, "active");
  /** Disabled. */
  public static final BBadgeStatus disabled = new BBadgeStatus(1, "disabled");

  private BBadgeStatus(int o, String t) { super(o, t); }
}
