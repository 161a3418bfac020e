/* Stand-in for the station framework (see README): the extra information row of a person. */
package com.tridiumx.entsec.access.orion;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.BRef;
import com.tridium.orion.OrionType;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

/** Extra information of a person, keyed by the person. */
public class BPersonInfo extends BOrionObject {
  /** Declared properties. */
  public static final Property person = declare(BPersonInfo.class, "person", BRef.NULL, KEY),
      info3 = declare(BPersonInfo.class, "info3", BString.DEFAULT);
  /** Type. */
  public static final Type TYPE = new Type(BPersonInfo.class);
  /** Table. */
  public static final OrionType ORION_TYPE = new OrionType(TYPE);

  /** The person. */
  public BRef getPerson() { return (BRef) get(person); }

  /** Third information field. */
  public String getInfo3() { return getString(info3); }
}
