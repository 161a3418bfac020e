package z9.open.niagara.access;

/** The access right of one single-door element of a priv. */
public final class AccessRightDef {
  private final int unid;
  private final int privUnid;
  private final String name;
  private final String doorNiagaraId;
  private final int schedUnid;

  /** A right keyed by its element unid; schedule unid 0 means none. */
  public AccessRightDef(int unid, int privUnid, String name, String doorNiagaraId, int schedUnid) {
    this.unid = unid;
    this.privUnid = privUnid;
    this.name = name;
    this.doorNiagaraId = doorNiagaraId;
    this.schedUnid = schedUnid;
  }

  /** The element unid. */
  public int getUnid() { return unid; }
  /** The priv the element belongs to. */
  public int getPrivUnid() { return privUnid; }
  /** Display name of the right. */
  public String getName() { return name; }
  /** The door's id on this station. */
  public String getDoorNiagaraId() { return doorNiagaraId; }
  /** The schedule unid, 0 for none. */
  public int getSchedUnid() { return schedUnid; }
}
