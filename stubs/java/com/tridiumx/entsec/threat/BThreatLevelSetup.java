/* Stand-in for the station framework (see README): runs threat-level activations. */
package com.tridiumx.entsec.threat;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;

/** Runs threat-level activations. */
public class BThreatLevelSetup extends BComponent {
  /** Resolves the job's group and sets its active level (at once). */
  public void submit(BThreatLevelActivationJob job) {
    BObject g = job.group.resolve(Sys.getStation(), null).get();
    if (g instanceof BThreatLevelGroup) ((BThreatLevelGroup) g).setActiveLevel(job.level);
  }
}
