package z9.open.niagara.access;

/** Door threat modes, each a level of the shared threat-level group. */
public enum ThreatMode {
  /** No threat: clears the group to its starting level. */
  NORMAL(0),
  /** Non-exempt cards are denied; scheduled unlock still applies. */
  NO_ACCESS(1),
  /** Non-exempt cards are denied and strikes are held locked. */
  LOCKDOWN(2);

  private final int level;

  ThreatMode(int level) {
    this.level = level;
  }

  /** The threat level of this mode. */
  public int level() {
    return level;
  }
}
