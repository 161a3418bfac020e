/* Stand-in for the station framework (see README): a threat-level group. */
package com.tridiumx.entsec.threat;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;

/** A threat-level group: its active level and the default level of its access rights. */
public class BThreatLevelGroup extends BComponent {
  /** Declared properties. */
  public static final Property activeLevel = declare(BThreatLevelGroup.class, "activeLevel", BThreatLevelEntry.make(0)),
      defaultAccessRightThreatLevel =
          declare(BThreatLevelGroup.class, "defaultAccessRightThreatLevel", BThreatLevelEntry.make(0));

  /** Sets the active level. */
  public void setActiveLevel(BThreatLevelEntry v) { set(activeLevel, v); }

  /** Sets the default level of the group's access rights. */
  public void setDefaultAccessRightThreatLevel(BThreatLevelEntry v) { set(defaultAccessRightThreatLevel, v); }

  /** Ordinal of the active level. */
  public int getActiveOrdinal() { return ((BThreatLevelEntry) get(activeLevel)).getOrdinal(); }
}
