package z9.open.niagara.access;

/**
 * One badge of a card: its number and facility on one Wiegand format. The template unid is
 * taken as the message gives it; the badge carries its format instead, so it is not kept.
 */
public final class CardDef {
  private final int credUnid;
  private final String number;
  private final int facilityCode;
  private final int holderUnid;
  private final boolean enabled;
  private final long effectiveMillis;
  private final long expiresMillis;
  private final WiegandFormatDef format;
  private final int cardFormatUnid;

  /**
   * A badge of cred {@code credUnid}; {@code format} null means the default format, and
   * {@code cardFormatUnid} is 0 for a concrete card or the fitting format's unid for a generic one.
   */
  public CardDef(int credUnid, String number, int facilityCode, int holderUnid, int templateUnid,
      boolean enabled, long effectiveMillis, long expiresMillis, WiegandFormatDef format,
      int cardFormatUnid) {
    this.credUnid = credUnid;
    this.number = number;
    this.facilityCode = facilityCode;
    this.holderUnid = holderUnid;
    this.enabled = enabled;
    this.effectiveMillis = effectiveMillis;
    this.expiresMillis = expiresMillis;
    this.format = format;
    this.cardFormatUnid = cardFormatUnid;
  }

  /** The cred's z9 unid. */
  public int getCredUnid() { return credUnid; }
  /** The card number in decimal. */
  public String getNumber() { return number; }
  /** The facility code, 0 when none. */
  public int getFacilityCode() { return facilityCode; }
  /** The owner's z9 unid. */
  public int getHolderUnid() { return holderUnid; }
  /** True when the card is enabled. */
  public boolean isEnabled() { return enabled; }
  /** Start of validity in epoch millis, 0 for none. */
  public long getEffectiveMillis() { return effectiveMillis; }
  /** End of validity in epoch millis, 0 for none. */
  public long getExpiresMillis() { return expiresMillis; }
  /** The Wiegand format, null for the default one. */
  public WiegandFormatDef getFormat() { return format; }
  /** The generic card's fitting format unid, 0 for a concrete card. */
  public int getCardFormatUnid() { return cardFormatUnid; }
}
