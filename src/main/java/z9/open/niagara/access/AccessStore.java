package z9.open.niagara.access;

import java.util.List;
import java.util.UUID;

import z9.open.niagara.store.Z9LocalStore;

/**
 * The access-control database and station components that {@link NiagaraWriter} lowers z9
 * records into. Keys are the {@link z9.open.niagara.identity.SyncId} keys of the records; the
 * {@code deleteOur...} calls remove only records this module wrote.
 */
public interface AccessStore {

  /** Opens one DB_CHANGE apply window. */
  void beginApply();

  /** Closes the apply window opened by {@link #beginApply()}. */
  void endApply();

  /** Takes a door out of (true) or back into (false) the shared lockdown. */
  void setDoorLockdownExempt(String doorNiagaraId, boolean exempt);

  /** Turns the door's open/closed and locked/unlocked event history on or off. */
  void reconcileDoorEventHistory(String doorNiagaraId, boolean positionFlag, boolean lockFlag);

  /** Ensures the shared threat group and wires every non-exempt door's strike to it. */
  void reconcileThreatInfrastructure(List<String> doorNiagaraIds);

  /** Puts the shared threat group at the mode's level on behalf of a door. */
  void setDoorThreatMode(String doorNiagaraId, ThreatMode mode);

  /** Sets the person's lockdown-exempt clearance on all of its grants. */
  void setPersonLockdownExempt(UUID personKey, boolean staticStateLockedExempt,
      boolean emergencyStaticStateLockedExempt);

  /** Suppresses (true) or restores (false) the door's scheduled unlock. */
  void setDoorScheduleOverride(String doorNiagaraId, boolean suppress);

  /** True when a person with this key is stored. */
  boolean personExists(UUID personKey);

  /** Creates or updates a person; an empty PIN keeps the stored one. */
  void putPerson(UUID personKey, String firstName, String middleInitial, String lastName,
      String pin, boolean enabled);

  /** Deletes a person and its badges. */
  void deletePerson(UUID personKey);

  /** Deletes every synced person. */
  void deleteOurPersons();

  /** Creates or updates the badge of a card on one card format. */
  void putBadge(String credential, int facilityCode, UUID ownerPersonKey, boolean enabled,
      long effectiveMillis, long expiresMillis, int credUnid, int cardFormatUnid,
      WiegandFormatDef cardFormat);

  /** Deletes every badge of a card. */
  void deleteBadgeForCred(int credUnid);

  /** Deletes every synced badge. */
  void deleteOurBadges();

  /** Where the card-format store is persisted. */
  Z9LocalStore.PersistenceSink formatStoreSink();

  /** Creates or updates the access right of one door element of a priv. */
  void putRight(UUID rightKey, String name, int privUnid, UUID schedKey, String doorNiagaraId);

  /** Creates or updates a holder's personal access right to one door. */
  void putPersonalRight(UUID rightKey, String name, UUID schedKey, String doorNiagaraId);

  /** Keys of the door rights of a priv, its anchor left out. */
  List<UUID> rightKeysForPriv(int privUnid);

  /** Deletes one access right and its grants. */
  void deleteRight(UUID rightKey);

  /** Deletes every right of a priv, its anchor included. */
  void deleteRightsForPriv(int privUnid);

  /** Deletes every synced access right. */
  void deleteOurRights();

  /** Archives, then deletes, the access records this module did not write. */
  ForeignPurgeCounts purgeForeignAccessRecords();

  /** Grants a right to a person; an existing grant stays. */
  void addGrant(UUID personKey, UUID rightKey);

  /** Removes a person's grant of a right. */
  void removeGrant(UUID personKey, UUID rightKey);

  /** Threat level assigned on a person's grant of a right, or -1 when none is. */
  int assignedThreatLevel(UUID personKey, UUID rightKey);

  /** Keys of the rights granted to a person. */
  List<UUID> rightsGrantedToPerson(UUID personKey);

  /** Keys of the persons granted a right. */
  List<UUID> personsGrantedRight(UUID rightKey);

  /** The priv a right belongs to, or -1. */
  int privOfRight(UUID rightKey);

  /** Key of a priv's anchor right, which its holders are granted. */
  UUID anchorKey(int privUnid);

  /** True when the priv's anchor right is stored. */
  boolean anchorExists(int privUnid);

  /** Creates the priv's anchor right when missing. */
  void ensureAnchorRight(int privUnid);

  /** Deletes the priv's anchor right. */
  void deleteAnchorRight(int privUnid);

  /** Keys of the persons holding a priv, through its anchor. */
  List<UUID> personsGrantedAnchor(int privUnid);

  /** True when a schedule record with this key is stored. */
  boolean scheduleExists(UUID schedKey);

  /** Creates or replaces a weekly schedule. */
  void putSchedule(UUID schedKey, String name, List<ScheduleDef.WeeklyInterval> intervals,
      boolean closesOnHolidays);

  /** Creates an empty (never active) schedule under the key when none is there yet. */
  void putDenyAllSchedulePlaceholder(UUID schedKey);

  /** Deletes a schedule. */
  void deleteSchedule(UUID schedKey);

  /** Deletes every synced schedule. */
  void deleteOurSchedules();

  /** Creates or replaces a holiday; {@code month} is 1-12. */
  void upsertHoliday(int holUnid, int year, int month, int day, int numDays, boolean repeat,
      int numYearsRepeat);

  /** Deletes a holiday. */
  void deleteHoliday(int holUnid);

  /** Deletes every holiday. */
  void deleteAllHolidays();

  /** Links a schedule into the door's strike as its scheduled (or first-card) unlock. */
  void putScheduledUnlock(UUID scheduledUnlockKey, String doorNiagaraId, UUID schedKey,
      boolean firstCardUnlock);

  /** Keys of the scheduled unlocks linked into the door's strike. */
  List<UUID> scheduledUnlockKeysForDoor(String doorNiagaraId);

  /** Removes one scheduled unlock. */
  void deleteScheduledUnlock(UUID scheduledUnlockKey);

  /** Releases strikes whose unlock schedule holds a value no link feeds; returns their count. */
  int releaseOrphanedUnlockSchedules();

  /** Removes every scheduled unlock this module linked. */
  void deleteOurScheduledUnlocks();
}
