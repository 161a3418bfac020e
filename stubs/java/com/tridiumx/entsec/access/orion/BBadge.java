/* Stand-in for the station framework (see README): the row of a badge. */
package com.tridiumx.entsec.access.orion;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.BRef;
import com.tridium.orion.OrionSession;
import com.tridium.orion.OrionType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

/**
 * The row of a badge (no key: a hidden row identity). On persist its badgeId becomes
 * {@code facility-credential} when its Wiegand format row has a facility field, else the credential.
 */
public class BBadge extends BOrionObject {
  /** Declared properties. */
  public static final Property badgeId = declare(BBadge.class, "badgeId", BString.DEFAULT, UNIQUE),
      credential = declare(BBadge.class, "credential", BString.DEFAULT),
      facilityCode = declare(BBadge.class, "facilityCode", BString.DEFAULT),
      bDescription = declare(BBadge.class, "bDescription", BString.DEFAULT),
      status = declare(BBadge.class, "status", BBadgeStatus.active),
      owner = declare(BBadge.class, "owner", BRef.NULL),
      wiegandFormat = declare(BBadge.class, "wiegandFormat", BRef.NULL),
      issueDate = declare(BBadge.class, "issueDate", BAbsTime.DEFAULT),
      expirationDate = declare(BBadge.class, "expirationDate", BAbsTime.DEFAULT);
  /** Type. */
  public static final Type TYPE = new Type(BBadge.class);
  /** Table. */
  public static final OrionType ORION_TYPE = new OrionType(TYPE);

  /** Badge id (set on persist). */
  public String getBadgeId() { return getString(badgeId); }

  /** Credential (card number). */
  public String getCredential() { return getString(credential); }

  /** Sets the credential. */
  public void setCredential(String v) { setString(credential, v); }

  /** Facility code. */
  public String getFacilityCode() { return getString(facilityCode); }

  /** Sets the facility code. */
  public void setFacilityCode(String v) { setString(facilityCode, v); }

  /** Description. */
  public String getBDescription() { return getString(bDescription); }

  /** Sets the description. */
  public void setBDescription(String v) { setString(bDescription, v); }

  /** Status. */
  public BBadgeStatus getStatus() { return (BBadgeStatus) get(status); }

  /** Sets the status. */
  public void setStatus(BBadgeStatus v) { set(status, v); }

  /** Owning person. */
  public BRef getOwner() { return (BRef) get(owner); }

  /** Sets the owning person. */
  public void setOwner(BRef v) { set(owner, v); }

  /** Wiegand format. */
  public BRef getWiegandFormat() { return (BRef) get(wiegandFormat); }

  /** Sets the Wiegand format. */
  public void setWiegandFormat(BRef v) { set(wiegandFormat, v); }

  /** Start of validity. */
  public BAbsTime getIssueDate() { return (BAbsTime) get(issueDate); }

  /** Sets the start of validity. */
  public void setIssueDate(BAbsTime v) { set(issueDate, v); }

  /** End of validity. */
  public BAbsTime getExpirationDate() { return (BAbsTime) get(expirationDate); }

  /** Sets the end of validity. */
  public void setExpirationDate(BAbsTime v) { set(expirationDate, v); }

  /** Sets the badgeId from the credential and facility code as the Wiegand format row encodes them. */
  @Override protected void beforePersist(OrionSession s) {
    BRef w = getWiegandFormat();
    BWiegandFormat f = w.isBound() ? (BWiegandFormat) s.read(BWiegandFormat.ORION_TYPE, w.getId()) : null;
    setString(badgeId, f != null && f.getFacilityLength() > 0 ? getFacilityCode() + "-" + getCredential() : getCredential());
  }
}
