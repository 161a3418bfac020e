package z9.open.niagara.access;

/**
 * A credential holder as {@link NiagaraWriter} writes it. The validity window is taken as the
 * message gives it; the person record holds none, so it is not kept.
 */
public final class CredHolderDef {
  private final int unid;
  private final String first;
  private final String middle;
  private final String last;
  private final String pin;
  private final boolean enabled;
  private final boolean staticStateLockedExempt;
  private final boolean emergencyStaticStateLockedExempt;

  /** A holder; an empty pin keeps the stored one. */
  public CredHolderDef(int unid, String first, String middle, String last, String pin,
      boolean enabled, long effectiveMillis, long expiresMillis, boolean staticStateLockedExempt,
      boolean emergencyStaticStateLockedExempt) {
    this.unid = unid;
    this.first = first;
    this.middle = middle;
    this.last = last;
    this.pin = pin;
    this.enabled = enabled;
    this.staticStateLockedExempt = staticStateLockedExempt;
    this.emergencyStaticStateLockedExempt = emergencyStaticStateLockedExempt;
  }

  /** The holder's z9 unid. */
  public int getUnid() { return unid; }
  /** First name. */
  public String getFirst() { return first; }
  /** Middle name or initial. */
  public String getMiddle() { return middle; }
  /** Last name. */
  public String getLast() { return last; }
  /** Keypad PIN, "" when none was sent. */
  public String getPin() { return pin; }
  /** True when the holder is enabled. */
  public boolean isEnabled() { return enabled; }
  /** True when the holder passes a no-access threat level. */
  public boolean isStaticStateLockedExempt() { return staticStateLockedExempt; }
  /** True when the holder passes a lockdown too. */
  public boolean isEmergencyStaticStateLockedExempt() { return emergencyStaticStateLockedExempt; }
}
