/*
 * Lowers the records NiagaraControllerStore builds into AccessStore calls. Every z9 unid becomes
 * its SyncId key here. A holder is granted the anchor right of each bound priv together with the
 * priv's door rights, so a priv downloaded later finds its holders through the anchor. The grants a
 * priv makes after the holder was written carry the clearance found on the holder's anchor grant.
 */
package z9.open.niagara.access;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import z9.open.niagara.identity.SyncId;
import z9.open.niagara.identity.SyncType;
import z9.open.niagara.store.Z9LocalStore;

/** Writes the z9 records of one DB_CHANGE through an {@link AccessStore}. */
public final class NiagaraWriter {

  private final AccessStore store;
  /** Cred unids written in the current apply window; the first write drops the cred's old badges. */
  private final Set<Integer> credsWritten = new HashSet<>();

  /** A writer over the station's access store. */
  public NiagaraWriter(AccessStore store) {
    this.store = store;
  }

  /** Opens the apply window of one DB_CHANGE. */
  public void beginApply() {
    credsWritten.clear();
    store.beginApply();
  }

  /** Closes the apply window. */
  public void endApply() { store.endApply(); }

  /** Where the card-format store is persisted. */
  public Z9LocalStore.PersistenceSink formatStoreSink() { return store.formatStoreSink(); }

  /** Takes a door out of, or back into, the shared lockdown. */
  public void setDoorLockdownExempt(String doorNiagaraId, boolean exempt) {
    store.setDoorLockdownExempt(doorNiagaraId, exempt);
  }

  /** Turns the door's event histories on or off. */
  public void reconcileDoorEventHistory(String doorNiagaraId, boolean positionFlag, boolean lockFlag) {
    store.reconcileDoorEventHistory(doorNiagaraId, positionFlag, lockFlag);
  }

  // --- schedules and holidays ---------------------------------------------------

  /** Creates or replaces a schedule. */
  public void upsertSchedule(ScheduleDef s) {
    store.putSchedule(SyncId.synthetic(SyncType.SCHED, s.getUnid()), s.getName(), s.getIntervals(),
        s.isClosesOnHolidays());
  }

  /** Deletes a schedule. */
  public void deleteSchedule(int unid) {
    store.deleteSchedule(SyncId.synthetic(SyncType.SCHED, unid));
  }

  /** Deletes every synced schedule. */
  public void deleteAllSchedules() { store.deleteOurSchedules(); }

  /** Creates or replaces a holiday. */
  public void upsertHoliday(HolidayDef h) {
    store.upsertHoliday(h.getUnid(), h.getYear(), h.getMonth(), h.getDay(), h.getNumDays(),
        h.isRepeat(), h.getNumYearsRepeat());
  }

  /** Deletes a holiday. */
  public void deleteHoliday(int unid) { store.deleteHoliday(unid); }

  /** Deletes every holiday. */
  public void deleteAllHolidays() { store.deleteAllHolidays(); }

  /**
   * Key of a schedule unid for a right: null for 0 (no schedule), else the schedule's
   * key, with a deny-all placeholder put first when the schedule is not on the station yet.
   */
  private UUID schedKey(int schedUnid) {
    if (schedUnid == 0) return null;
    UUID key = SyncId.synthetic(SyncType.SCHED, schedUnid);
    store.putDenyAllSchedulePlaceholder(key);
    return key;
  }

  // --- holders and cards --------------------------------------------------------

  /**
   * Creates or updates a holder with its grants: the anchor and door rights of each bound priv,
   * and its personal rights. Grants of privs no longer bound are removed, personal rights no longer
   * sent are deleted, and the holder's lockdown-exempt clearance is set on what remains.
   */
  public void upsertHolder(CredHolderDef h, List<Integer> boundPrivUnids,
      List<PersonalAccessDef> personal) {
    UUID person = SyncId.synthetic(SyncType.CRED_HOLDER, h.getUnid());
    store.putPerson(person, h.getFirst(), h.getMiddle(), h.getLast(), h.getPin(), h.isEnabled());
    Set<Integer> privs = new LinkedHashSet<>(boundPrivUnids);
    for (int priv : privs) {
      store.ensureAnchorRight(priv);
      store.addGrant(person, store.anchorKey(priv));
      for (UUID right : store.rightKeysForPriv(priv)) store.addGrant(person, right);
    }
    Set<UUID> sent = new HashSet<>();
    for (PersonalAccessDef pa : personal) {
      UUID right = SyncId.synthetic(SyncType.PERSONAL_ACCESS, pa.getUnid());
      store.putPersonalRight(right, pa.getName(), schedKey(pa.getSchedUnid()), pa.getDoorNiagaraId());
      store.addGrant(person, right);
      sent.add(right);
    }
    for (UUID right : store.rightsGrantedToPerson(person)) {
      if (SyncId.unpackUnid(right, SyncType.PERSONAL_ACCESS) >= 0) {
        if (!sent.contains(right)) store.deleteRight(right);
        continue;
      }
      int priv = store.privOfRight(right);
      if (priv >= 0 && !privs.contains(priv)) store.removeGrant(person, right);
    }
    store.setPersonLockdownExempt(person, h.isStaticStateLockedExempt(),
        h.isEmergencyStaticStateLockedExempt());
  }

  /** Deletes a holder, its badges and its personal rights. */
  public void deleteHolder(int unid) {
    UUID person = SyncId.synthetic(SyncType.CRED_HOLDER, unid);
    List<UUID> granted = store.rightsGrantedToPerson(person);
    store.deletePerson(person);
    for (UUID right : granted) {
      if (SyncId.unpackUnid(right, SyncType.PERSONAL_ACCESS) >= 0) store.deleteRight(right);
    }
  }

  /** Deletes every synced holder. */
  public void deleteAllHolders() { store.deleteOurPersons(); }

  /** Creates or updates the badge of one card record; a cred keeps only this window's badges. */
  public void upsertCard(CardDef c) {
    if (credsWritten.add(c.getCredUnid())) store.deleteBadgeForCred(c.getCredUnid());
    store.putBadge(c.getNumber(), c.getFacilityCode(),
        SyncId.synthetic(SyncType.CRED_HOLDER, c.getHolderUnid()), c.isEnabled(),
        c.getEffectiveMillis(), c.getExpiresMillis(), c.getCredUnid(), c.getCardFormatUnid(),
        c.getFormat());
  }

  /** Deletes every badge of a card. */
  public void deleteCard(int unid) { store.deleteBadgeForCred(unid); }

  /** Deletes every synced badge. */
  public void deleteAllCards() { store.deleteOurBadges(); }

  // --- privs ------------------------------------------------------------------

  /**
   * Replaces a priv's door rights wholesale and grants them to every holder of the priv's anchor,
   * with the clearance on that holder's anchor grant.
   */
  public void upsertPrivRights(int privUnid, List<AccessRightDef> rights) {
    Set<UUID> sent = new LinkedHashSet<>();
    for (AccessRightDef r : rights) {
      UUID key = SyncId.synthetic(SyncType.ACCESS_RIGHT_ELEMENT, r.getUnid());
      store.putRight(key, r.getName(), r.getPrivUnid(), schedKey(r.getSchedUnid()), r.getDoorNiagaraId());
      sent.add(key);
    }
    for (UUID key : store.rightKeysForPriv(privUnid)) {
      if (!sent.contains(key)) store.deleteRight(key);
    }
    for (UUID person : store.personsGrantedAnchor(privUnid)) {
      int level = store.assignedThreatLevel(person, store.anchorKey(privUnid));
      for (UUID key : sent) store.addGrant(person, key);
      store.setPersonLockdownExempt(person, level == ThreatMode.NO_ACCESS.level(),
          level >= ThreatMode.LOCKDOWN.level());
    }
  }

  /** Deletes a priv's rights and its anchor. */
  public void deletePriv(int unid) { store.deleteRightsForPriv(unid); }

  /** Deletes every synced access right. */
  public void deleteAllAccessRights() { store.deleteOurRights(); }

  // --- doors ------------------------------------------------------------------

  /** Replaces a door's scheduled unlocks; an empty list clears the door. */
  public void upsertDoorScheduledUnlocks(String doorNiagaraId, List<ScheduledUnlockDef> unlocks) {
    Set<UUID> listed = new HashSet<>();
    for (ScheduledUnlockDef u : unlocks) listed.add(SyncId.synthetic(SyncType.SCHEDULED_UNLOCK, u.getUnid()));
    for (UUID key : store.scheduledUnlockKeysForDoor(doorNiagaraId)) {
      if (!listed.contains(key)) store.deleteScheduledUnlock(key);
    }
    for (ScheduledUnlockDef u : unlocks) {
      // no placeholder: an unlock on a schedule not on the station is left unlinked
      UUID sched = u.getSchedUnid() == 0 ? null : SyncId.synthetic(SyncType.SCHED, u.getSchedUnid());
      store.putScheduledUnlock(SyncId.synthetic(SyncType.SCHEDULED_UNLOCK, u.getUnid()),
          u.getDoorNiagaraId(), sched, u.isFirstCardUnlock());
    }
  }

  /** Removes every scheduled unlock this module linked. */
  public void deleteAllScheduledUnlocks() { store.deleteOurScheduledUnlocks(); }
}
