/* Stand-in for the station framework (see README): the row of a person. */
package com.tridiumx.entsec.access.orion;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.OrionType;
import com.tridium.rdb.aes.AesSysKeyEncoder;
import javax.baja.security.BPassword;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/** The row of a person (credential holder). */
public class BPerson extends BOrionObject {
  /** Declared properties. */
  public static final Property personId = declare(BPerson.class, "personId", BUuid.NULL, KEY),
      firstName = declare(BPerson.class, "firstName", BString.DEFAULT),
      middleInitial = declare(BPerson.class, "middleInitial", BString.DEFAULT),
      lastName = declare(BPerson.class, "lastName", BString.DEFAULT),
      employeeId = declare(BPerson.class, "employeeId", BString.DEFAULT),
      department = declare(BPerson.class, "department", BString.DEFAULT),
      pinNumber = declare(BPerson.class, "pinNumber", BPassword.make(""));
  /** Type. */
  public static final Type TYPE = new Type(BPerson.class);
  /** Table. */
  public static final OrionType ORION_TYPE = new OrionType(TYPE);

  /** Key. */
  public BUuid getPersonId() { return (BUuid) get(personId); }

  /** Sets the key. */
  public void setPersonId(BUuid v) { set(personId, v); }

  /** First name. */
  public String getFirstName() { return getString(firstName); }

  /** Sets the first name. */
  public void setFirstName(String v) { setString(firstName, v); }

  /** Middle initial. */
  public String getMiddleInitial() { return getString(middleInitial); }

  /** Sets the middle initial. */
  public void setMiddleInitial(String v) { setString(middleInitial, v); }

  /** Last name. */
  public String getLastName() { return getString(lastName); }

  /** Sets the last name. */
  public void setLastName(String v) { setString(lastName, v); }

  /** Employee id. */
  public String getEmployeeId() { return getString(employeeId); }

  /** Department. */
  public String getDepartment() { return getString(department); }

  /** Keypad PIN. */
  public BPassword getPinNumber() { return (BPassword) get(pinNumber); }

  /** Sets the keypad PIN. */
  public void setPinNumber(BPassword v) { set(pinNumber, v); }

  /** The PIN sealed with the transport encoder. */
  public String encryptPinNumber(AesSysKeyEncoder transport) { return transport.encrypt(getPinNumber().getValue()); }
}
