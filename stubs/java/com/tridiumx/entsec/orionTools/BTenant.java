/* Stand-in for the station framework (see README): the row of a tenant. */
package com.tridiumx.entsec.orionTools;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.OrionType;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/** The row of a tenant. */
public class BTenant extends BOrionObject {
  /** Declared properties. */
  public static final Property tenantId = declare(BTenant.class, "tenantId", BUuid.NULL, KEY),
      tenantName = declare(BTenant.class, "tenantName", BString.DEFAULT);
  /** Type. */
  public static final Type TYPE = new Type(BTenant.class);
  /** Table. */
  public static final OrionType ORION_TYPE = new OrionType(TYPE);

  /** Key. */
  public BUuid getTenantId() { return (BUuid) get(tenantId); }

  /** Tenant name. */
  public String getTenantName() { return getString(tenantName); }
}
