/* Stand-in for the station framework (see README): access-control constants. */
package com.tridiumx.entsec.access;

import javax.baja.util.BUuid;

/** Access-control constants. */
public interface AccessControlConst {
  /** Id of the built-in 26-bit Wiegand format (no database row holds it). */
  BUuid HID26_UUID = BUuid.make(0L, 26L);
}
