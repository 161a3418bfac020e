/* Stand-in for the station framework (see README): the row joining an access right to a reader. */
package com.tridiumx.entsec.access.orion;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.BRef;
import com.tridium.orion.OrionType;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

/** Joins an access right to a reader; keyed by both references. */
public class BAccReaderJoin extends BOrionObject {
  /** Declared properties. */
  public static final Property accessRight = declare(BAccReaderJoin.class, "accessRight", BRef.NULL, KEY),
      reader = declare(BAccReaderJoin.class, "reader", BRef.NULL, KEY);
  /** Type. */
  public static final Type TYPE = new Type(BAccReaderJoin.class);
  /** Table. */
  public static final OrionType ORION_TYPE = new OrionType(TYPE);

  /** The access right. */
  public BRef getAccessRight() { return (BRef) get(accessRight); }

  /** Sets the access right. */
  public void setAccessRight(BRef v) { set(accessRight, v); }

  /** The reader. */
  public BRef getReader() { return (BRef) get(reader); }

  /** Sets the reader. */
  public void setReader(BRef v) { set(reader, v); }
}
