/* Stand-in for the station framework (see README): a door with strike, sensor and readers. */
package com.tridiumx.accessDriver;

import javax.baja.control.BControlPoint;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;

/** A door: its strike and position sensor, and the readers added to it. */
public class BAccessDoor extends BComponent {
  /** Declared properties. */
  public static final Property strike = declare(BAccessDoor.class, "strike", new BAccessStrike()),
      sensor = declare(BAccessDoor.class, "sensor", new BControlPoint());

  /** The strike. */
  public BAccessStrike getStrike() { return (BAccessStrike) get(strike); }

  /** The position sensor. */
  public BControlPoint getSensor() { return (BControlPoint) get(sensor); }
}
