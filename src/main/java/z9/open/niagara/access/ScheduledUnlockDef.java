package z9.open.niagara.access;

/**
 * A door's scheduled unlock (or first-card unlock) policy. The name is accepted as the caller
 * builds it; the strike link carries none, so it is not kept.
 */
public final class ScheduledUnlockDef {
  private final int unid;
  private final String doorNiagaraId;
  private final int schedUnid;
  private final boolean firstCardUnlock;

  /** A policy keyed by its templated-policy unid. */
  public ScheduledUnlockDef(int unid, String doorNiagaraId, int schedUnid, boolean firstCardUnlock,
      String name) {
    this.unid = unid;
    this.doorNiagaraId = doorNiagaraId;
    this.schedUnid = schedUnid;
    this.firstCardUnlock = firstCardUnlock;
  }

  /** The policy unid. */
  public int getUnid() { return unid; }
  /** The door's id on this station. */
  public String getDoorNiagaraId() { return doorNiagaraId; }
  /** The unlock schedule's unid. */
  public int getSchedUnid() { return schedUnid; }
  /** True for a first-card unlock, false for a plain scheduled unlock. */
  public boolean isFirstCardUnlock() { return firstCardUnlock; }
}
