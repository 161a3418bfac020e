package z9.open.niagara.access;

/** A holder's personal access right to one door (a devAsDoorAccessPriv binding). */
public final class PersonalAccessDef {
  private final int unid;
  private final String doorNiagaraId;
  private final int schedUnid;
  private final String name;

  /** A personal right keyed by its binding unid; schedule unid 0 means none. */
  public PersonalAccessDef(int unid, String doorNiagaraId, int schedUnid, String name) {
    this.unid = unid;
    this.doorNiagaraId = doorNiagaraId;
    this.schedUnid = schedUnid;
    this.name = name;
  }

  /** The binding unid. */
  public int getUnid() { return unid; }
  /** The door's id on this station. */
  public String getDoorNiagaraId() { return doorNiagaraId; }
  /** The schedule unid, 0 for none. */
  public int getSchedUnid() { return schedUnid; }
  /** Display name of the right. */
  public String getName() { return name; }
}
