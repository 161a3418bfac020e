/* Stand-in for the station framework (see README): the row of a Wiegand card format. */
package com.tridiumx.entsec.access.orion;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.OrionType;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/** The row of a Wiegand card format: its bit layout. */
public class BWiegandFormat extends BOrionObject {
  /** Declared properties. */
  public static final Property wiegandFormatId = declare(BWiegandFormat.class, "wiegandFormatId", BUuid.NULL, KEY),
      wiegandFormatName = declare(BWiegandFormat.class, "wiegandFormatName", BString.DEFAULT),
      bitLength = declare(BWiegandFormat.class, "bitLength", BInteger.make(0)),
      credentialStart = declare(BWiegandFormat.class, "credentialStart", BInteger.make(0)),
      credentialLength = declare(BWiegandFormat.class, "credentialLength", BInteger.make(0)),
      facilityStart = declare(BWiegandFormat.class, "facilityStart", BInteger.make(0)),
      facilityLength = declare(BWiegandFormat.class, "facilityLength", BInteger.make(0)),
      parityBits = declare(BWiegandFormat.class, "parityBits", BInteger.make(0)),
      format = declare(BWiegandFormat.class, "format", BString.DEFAULT),
      parity = declare(BWiegandFormat.class, "parity", BString.DEFAULT),
      facilityCode = declare(BWiegandFormat.class, "facilityCode", BString.DEFAULT);
  /** Type. */
  public static final Type TYPE = new Type(BWiegandFormat.class);
  /** Table. */
  public static final OrionType ORION_TYPE = new OrionType(TYPE);

  /** Key. */
  public BUuid getWiegandFormatId() { return (BUuid) get(wiegandFormatId); }

  /** Sets the key. */
  public void setWiegandFormatId(BUuid v) { set(wiegandFormatId, v); }

  /** Name. */
  public String getWiegandFormatName() { return getString(wiegandFormatName); }

  /** Sets the name. */
  public void setWiegandFormatName(String v) { setString(wiegandFormatName, v); }

  /** Bit length. */
  public int getBitLength() { return getInt(bitLength); }

  /** Sets the bit length. */
  public void setBitLength(int v) { setInt(bitLength, v); }

  /** First credential bit. */
  public int getCredentialStart() { return getInt(credentialStart); }

  /** Sets the first credential bit. */
  public void setCredentialStart(int v) { setInt(credentialStart, v); }

  /** Credential bit count. */
  public int getCredentialLength() { return getInt(credentialLength); }

  /** Sets the credential bit count. */
  public void setCredentialLength(int v) { setInt(credentialLength, v); }

  /** First facility bit. */
  public int getFacilityStart() { return getInt(facilityStart); }

  /** Sets the first facility bit. */
  public void setFacilityStart(int v) { setInt(facilityStart, v); }

  /** Facility bit count (0: no facility field). */
  public int getFacilityLength() { return getInt(facilityLength); }

  /** Sets the facility bit count (0: no facility field). */
  public void setFacilityLength(int v) { setInt(facilityLength, v); }

  /** Parity bit count. */
  public int getParityBits() { return getInt(parityBits); }

  /** Sets the parity bit count. */
  public void setParityBits(int v) { setInt(parityBits, v); }

  /** Layout, one character per bit. */
  public String getFormat() { return getString(format); }

  /** Sets the layout, one character per bit. */
  public void setFormat(String v) { setString(format, v); }

  /** Parity masks. */
  public String getParity() { return getString(parity); }

  /** Sets the parity masks. */
  public void setParity(String v) { setString(parity, v); }

  /** Pinned facility code. */
  public String getFacilityCode() { return getString(facilityCode); }

  /** Sets the pinned facility code. */
  public void setFacilityCode(String v) { setString(facilityCode, v); }
}
