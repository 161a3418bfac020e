/* Stand-in for the station framework (see README): a threat level. */
package com.tridiumx.entsec.threat;

import javax.baja.sys.BSimple;

/** A threat level by ordinal; NULL (-1) is none. */
public final class BThreatLevelEntry extends BSimple {
  /** No threat level. */
  public static final BThreatLevelEntry NULL = new BThreatLevelEntry(-1);
  private final int ordinal;

  private BThreatLevelEntry(int ordinal) { this.ordinal = ordinal; }

  /** Threat level of an ordinal. */
  public static BThreatLevelEntry make(int ordinal) { return new BThreatLevelEntry(ordinal); }

  /** Ordinal, -1 for none. */
  public int getOrdinal() { return ordinal; }

  @Override public String toString() { return ordinal < 0 ? "null" : String.valueOf(ordinal); }
}
