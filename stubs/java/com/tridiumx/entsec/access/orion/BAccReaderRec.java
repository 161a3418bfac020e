/* Stand-in for the station framework (see README): the row of a reader. */
package com.tridiumx.entsec.access.orion;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.OrionType;
import javax.baja.naming.BOrd;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/** The row of a reader: its door (assignment), station and the ord of its component. */
public class BAccReaderRec extends BOrionObject {
  /** Declared properties. */
  public static final Property uuid = declare(BAccReaderRec.class, "uuid", BUuid.NULL, KEY),
      readerName = declare(BAccReaderRec.class, "readerName", BString.DEFAULT),
      assignment = declare(BAccReaderRec.class, "assignment", BString.DEFAULT),
      stationName = declare(BAccReaderRec.class, "stationName", BString.DEFAULT),
      mappedOrd = declare(BAccReaderRec.class, "mappedOrd", BOrd.DEFAULT);
  /** Type. */
  public static final Type TYPE = new Type(BAccReaderRec.class);
  /** Table. */
  public static final OrionType ORION_TYPE = new OrionType(TYPE);

  /** Key. */
  public BUuid getUuid() { return (BUuid) get(uuid); }

  /** Sets the key. */
  public void setUuid(BUuid v) { set(uuid, v); }

  /** Reader name. */
  public String getReaderName() { return getString(readerName); }

  /** Sets the reader name. */
  public void setReaderName(String v) { setString(readerName, v); }

  /** Door the reader is assigned to. */
  public String getAssignment() { return getString(assignment); }

  /** Sets the door the reader is assigned to. */
  public void setAssignment(String v) { setString(assignment, v); }

  /** Station name. */
  public String getStationName() { return getString(stationName); }

  /** Sets the station name. */
  public void setStationName(String v) { setString(stationName, v); }

  /** Ord of the reader component. */
  public BOrd getMappedOrd() { return (BOrd) get(mappedOrd); }

  /** Sets the ord of the reader component. */
  public void setMappedOrd(BOrd v) { set(mappedOrd, v); }
}
