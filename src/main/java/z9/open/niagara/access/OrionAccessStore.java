package z9.open.niagara.access;

import com.tridium.orion.BIOrionObject;
import com.tridium.orion.BRef;
import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionSession;
import com.tridium.orion.sql.PropertyValue;
import com.tridium.rdb.aes.AesSysKeyEncoder;
import com.tridiumx.accessDriver.BAccessDoor;
import com.tridiumx.accessDriver.BAccessReader;
import com.tridiumx.accessDriver.BAccessStrike;
import com.tridiumx.accessDriver.enums.BUnlockScheduleEnum;
import com.tridiumx.entsec.BEnterpriseSecurityService;
import com.tridiumx.entsec.access.AccessControlConst;
import com.tridiumx.entsec.access.BAccessControlService;
import com.tridiumx.entsec.access.orion.BAccReaderJoin;
import com.tridiumx.entsec.access.orion.BAccReaderRec;
import com.tridiumx.entsec.access.orion.BAccessRight;
import com.tridiumx.entsec.access.orion.BBadge;
import com.tridiumx.entsec.access.orion.BBadgeStatus;
import com.tridiumx.entsec.access.orion.BPerson;
import com.tridiumx.entsec.access.orion.BPersonAccJoin;
import com.tridiumx.entsec.access.orion.BWiegandFormat;
import com.tridiumx.entsec.orionTools.BMappedScheduleExt;
import com.tridiumx.entsec.orionTools.BScheduleRec;
import com.tridiumx.entsec.threat.BMappedThreatLevelGroupExt;
import com.tridiumx.entsec.threat.BThreatLevelActivationJob;
import com.tridiumx.entsec.threat.BThreatLevelEntry;
import com.tridiumx.entsec.threat.BThreatLevelGroup;
import com.tridiumx.entsec.threat.BThreatLevelGroupRec;
import com.tridiumx.entsec.threat.BThreatLevelOperationEnum;
import com.tridiumx.entsec.threat.BThreatLevelSetup;

import java.nio.charset.StandardCharsets;
import java.sql.SQLIntegrityConstraintViolationException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.baja.control.BControlPoint;
import javax.baja.control.enums.BPriorityLevel;
import javax.baja.history.BCapacity;
import javax.baja.history.BFullPolicy;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.ext.BBooleanCovHistoryExt;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.schedule.BBooleanSchedule;
import javax.baja.schedule.BCalendarSchedule;
import javax.baja.schedule.BCompositeSchedule;
import javax.baja.schedule.BDailySchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.schedule.BDaySchedule;
import javax.baja.security.BAbstractPasswordEncoder;
import javax.baja.security.BNullPasswordEncoder;
import javax.baja.security.BPassword;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.util.BFormat;
import javax.baja.util.BUuid;
import javax.crypto.KeyGenerator;

import z9.open.niagara.identity.SyncId;
import z9.open.niagara.identity.SyncType;
import z9.open.niagara.store.Z9LocalStore;

/**
 * Access store backed by the Enterprise Security Orion entities (persons, badges, access rights,
 * grants, Wiegand formats, schedules) plus the station components they map to (schedules,
 * holidays, door strikes and the shared lockdown threat-level group).
 *
 * <p>Records written by this module are recognized by markers: badges carry
 * {@code z9flex:cred=<unid>} in {@code bDescription}, access rights carry {@code z9flex:priv=<unid>}
 * in {@code acDescription}, and persons, rights and schedules use {@link SyncId} keys.
 */
public final class OrionAccessStore implements AccessStore, AccessRecordEnumerator
{

  private static final Log log = Log.getLog("z9open.store");
  /** Set when every synced badge was swept in the current apply, so {@link #putBadge} creates fresh
   *  badges instead of looking them up. Cleared at {@link #beginApply()} and {@link #endApply()}. */
  private boolean cardsClearedThisApply = false;
  /** Archive sink given to the constructor; null means the shared station-file sink. */
  private PurgeArchive.Sink archiveSink;

  /** Lazily created station-file archive sink, shared by all instances. */
  private static PurgeArchive.Sink stationArchiveSink;

    static final String CRED_MARKER_PREFIX = "z9flex:cred=";
    static final String PRIV_MARKER_PREFIX = "z9flex:priv=";
    static final String SCHED_CONTAINER = "z9flexSchedules";

    public OrionAccessStore()
    {

        this(null);
    }

    public OrionAccessStore(PurgeArchive.Sink sink)
    {
        this.archiveSink = sink;
    }

  @Override
  public void beginApply() { cardsClearedThisApply = false; }
  @Override
  public void endApply()   { cardsClearedThisApply = false; }

  /** Orion key for a {@link UUID}. */
  static BUuid key(UUID u) { return BUuid.make(u.getMostSignificantBits(), u.getLeastSignificantBits()); }

  /** Inverse of {@link #key(UUID)}. */
  public static UUID uuidOf(BUuid b) { return UUID.fromString(b.toString()); }

  /** Resolve the {@link BAccessControlService}, or fail loudly. */
  private static BAccessControlService acs()
  {
    BAccessControlService acs = (BAccessControlService) Sys.getService(BAccessControlService.TYPE);
    if (acs == null) throw new IllegalStateException("AccessControlService not found - is Enterprise Security installed?");
    return acs;
  }

  private static OrionSession open()
  {
    return acs().createSession(null);
  }

  private static void close(OrionSession s)
  {
    if (s != null) try { s.close(); } catch (Exception ignore) {}
  }

  private static BRef personRef(UUID k)
  {
    return BRef.make(BPerson.TYPE.getTypeSpec(), key(k));
  }

  private static BRef rightRef(UUID k)
  {
    return BRef.make(BAccessRight.TYPE.getTypeSpec(), key(k));
  }

  private static BRef schedRef(UUID k)
  {
    return BRef.make(BScheduleRec.TYPE.getTypeSpec(), key(k));
  }

  // -------------------------------------------------------------------------
  // lockdown - one shared threat-level group gates every synced door's rights
  // and drives every non-exempt door strike.
  // -------------------------------------------------------------------------

  /** Stable key of the shared lockdown group. */
    static final UUID SHARED_THREAT_GROUP_KEY =
        UUID.nameUUIDFromBytes("z9flex-shared-lockdown-threat-group".getBytes(StandardCharsets.UTF_8));
  /** Display name of the shared group component. */
    static final String SHARED_THREAT_GROUP_NAME = "Z9 Open Lockdown";
  /** Slot name in the ES {@code threatLevelGroups} container. */
    static final String SHARED_THREAT_GROUP_SLOT = "z9flexLockdown";
  /** Name of the strike link fed by the shared group. */
    static final String THREAT_GROUP_LINK_NAME = "z9flexThreatGroup";
  /** Slot marking a strike lockdown-exempt; presence means exempt. */
    static final String LOCKDOWN_EXEMPT_MARKER = "z9flexLockdownExempt";
  /** Ord segment the shared group must sit under before it is activated. */
    static final String THREAT_GROUPS_ORD_SEGMENT = "/threatLevelGroups/";

  /** Orion reference to the shared group record. */
    static BRef sharedThreatGroupRef()
  {
    return BRef.make(BThreatLevelGroupRec.TYPE.getTypeSpec(), key(SHARED_THREAT_GROUP_KEY));
  }

  /** The ES threat-level-group container, or null when ES is absent. */
  private static BComponent threatGroupContainer()
  {
    BEnterpriseSecurityService es = (BEnterpriseSecurityService) Sys.getService(BEnterpriseSecurityService.TYPE);
    if (es == null) return null;
    BValue v = es.get("threatLevelGroups");
      return (v instanceof BComponent) ? (BComponent) v : null;
  }

  /**
   * Find or create the shared {@link BThreatLevelGroup}. A new group gets its mapped ext, is added
   * under the ES container and then persisted through the mapping service.
   *
   * @return the shared group, or null when the ES container is unavailable.
   */
  private BThreatLevelGroup ensureSharedThreatGroupComponent()
  {
    BComponent container = threatGroupContainer();
    if (container == null)
    {
      log.warning("threat-group container (ES service) unavailable -- cannot create the shared group");
      return null;
    }
    BValue existing = container.get(SHARED_THREAT_GROUP_SLOT);
    if (existing instanceof BThreatLevelGroup) return (BThreatLevelGroup) existing;

    // an already mapped group elsewhere is adopted instead of minting a second one
    BThreatLevelGroup adopted = sharedThreatGroupComponent();
    if (adopted != null) return adopted;

    BThreatLevelGroup group = new BThreatLevelGroup();
    group.setActiveLevel(BThreatLevelEntry.make(ThreatMode.NORMAL.level()));
    group.setDefaultAccessRightThreatLevel(BThreatLevelEntry.make(ThreatMode.NORMAL.level()));
    BMappedThreatLevelGroupExt ext = new BMappedThreatLevelGroupExt();
    ext.setUuid(key(SHARED_THREAT_GROUP_KEY));
    group.add("entsec_MappedThreatLevelGroupExt", ext, 1);
    container.add(SHARED_THREAT_GROUP_SLOT, group, 0);
    setThreatGroupDisplayName(group, SHARED_THREAT_GROUP_NAME);

    if (ext.getMappingService() == null)
    {
      log.warning("threat-group mapping service unavailable -- shared group not persisted/registered yet");
      return group;
    }
    ext.getMappingService().mappedPersist(group);
    log.message("created SHARED threat-level group 'Z9 Open Lockdown' (ordinal "
        + group.getActiveOrdinal() + ", active level 0)");
    return group;
  }

  /** Set the group's display name in its parent; no-op for an empty name or a non-component parent. */
  private static void setThreatGroupDisplayName(BThreatLevelGroup group, String name)
  {
    if (name == null || name.length() == 0) return;
    if (!(group.getParent() instanceof BComponent)) return;
    ((BComponent) group.getParent()).setDisplayName(group.getPropertyInParent(), BFormat.make(name), null);
  }

  /** Resolve the shared group through its mapped record's ord; null when not mapped or not resolvable. */
  private static BThreatLevelGroup sharedThreatGroupComponent()
  {
      OrionSession s = open();
      BOrd ord;
    try
    {
        BThreatLevelGroupRec rec = (BThreatLevelGroupRec)
            s.read(BThreatLevelGroupRec.ORION_TYPE, key(SHARED_THREAT_GROUP_KEY));
        ord = (rec == null) ? null : rec.getMappedOrd();
    } finally {
        close(s);
    }

    if (ord == null || ord.equals(BOrd.DEFAULT)) return null;

      try
      {
          OrdTarget t = ord.resolve(Sys.getStation(), null);
          BObject o = (t == null) ? null : t.get();
          return (o instanceof BThreatLevelGroup) ? ((BThreatLevelGroup) o) : null;
      } catch (Exception e) {
              return null;
          }
    }

  /**
   * Wire a door's strike to the shared group: set {@code scheduleLockdownThreatLevel} to LOCKDOWN
   * and link the group's {@code activeOrdinal} into the strike's {@code threatLevelGroup}.
   * Idempotent.
   */
  private void assignStrikeToSharedGroup(String doorNiagaraId, BThreatLevelGroup group)
  {
    BAccessStrike strike = resolveStrike(doorNiagaraId);
    if (strike == null || group == null) return;
    if (strike.getScheduleLockdownThreatLevel() != ThreatMode.LOCKDOWN.level())
      strike.setScheduleLockdownThreatLevel(ThreatMode.LOCKDOWN.level());
    if (strike.get(THREAT_GROUP_LINK_NAME) instanceof BLink) return;

    BOrd sourceOrd = group.getHandleOrd();
    if (sourceOrd == null) sourceOrd = group.getSlotPathOrd();
    BLink link = new BLink(sourceOrd, "activeOrdinal", "threatLevelGroup", true);
    strike.add(THREAT_GROUP_LINK_NAME, link);
    log.message("door '" + doorNiagaraId
        + "' strike LINKED to shared threat group (activeOrdinal -> threatLevelGroup), scheduleLockdownThreatLevel=" + ThreatMode.LOCKDOWN.level());
  }

  /** True iff the door's strike carries the lockdown-exempt marker. */
  private static boolean isDoorLockdownExempt(String doorNiagaraId)
  {
    BAccessStrike strike = resolveStrike(doorNiagaraId);
    return strike != null && isStrikeExempt(strike);
  }

  /** Presence of the {@link #LOCKDOWN_EXEMPT_MARKER} string slot marks the strike exempt. */
  private static boolean isStrikeExempt(BAccessStrike strike)
  {
    return strike.get(LOCKDOWN_EXEMPT_MARKER) instanceof BString;
  }

  /**
   * Mark or unmark a door lockdown-exempt. Exempt: marker added, strike unwired from the shared
   * group, the door's rights un-gated. Not exempt: marker removed, strike re-wired, rights re-gated.
   */
  @Override
  public void setDoorLockdownExempt(String doorNiagaraId, boolean exempt)
  {
    BAccessStrike strike = resolveStrike(doorNiagaraId);
    if (strike == null)
    {
      log.message("door '" + doorNiagaraId + "' lockdown-exempt=" + exempt + " -- no strike, nothing to do");
      return;
    }
    boolean was = isStrikeExempt(strike);
    if (exempt)
    {
      if (strike.get(LOCKDOWN_EXEMPT_MARKER) == null)
        strike.add(LOCKDOWN_EXEMPT_MARKER, BString.make("exempt"));
      unassignStrikeFromSharedGroup(strike);
      setDoorRightsThreatBinding(doorNiagaraId, false);
      if (!was)
        log.message("door '" + doorNiagaraId + "' is now lockdown-EXEMPT -- removed from the shared threat group (strike unwired, rights un-gated); a global emergency lockdown will NOT affect it");
    }
    else
    {
      Property existingMarker = strike.getProperty(LOCKDOWN_EXEMPT_MARKER);
      if (existingMarker != null) strike.remove(existingMarker);
      assignStrikeToSharedGroup(doorNiagaraId, ensureSharedThreatGroupComponent());
      setDoorRightsThreatBinding(doorNiagaraId, true);
      if (was)
        log.message("door '" + doorNiagaraId + "' is no longer lockdown-exempt -- re-added to the shared threat group (strike re-wired, rights re-gated)");
    }
  }

  // -------------------------------------------------------------------------
  // door event history - a COV history ext on the door's sensor and/or strike,
  // present while the feature is on.
  // -------------------------------------------------------------------------

  /** COV-history slot on the door's sensor (position) point. */
  public static final String POSITION_HISTORY_SLOT = "z9DoorPositionHistory";
  /** COV-history slot on the door's strike (lock) point. */
  public static final String LOCK_HISTORY_SLOT = "z9DoorLockHistory";
  /** Per-point record capacity for a door-event COV history. */
  private static final int DOOR_EVENT_HISTORY_CAPACITY = 5000;

    static final String FORMAT_STORE_SLOT = "z9flexCardFormatStore";

    /** Add or remove the door's position and lock COV histories to match the flags. Idempotent. */
    @Override
  public void reconcileDoorEventHistory(String doorNiagaraId, boolean positionFlag,
                                        boolean lockFlag)
  {
    BAccessDoor door = resolveDoor(doorNiagaraId);
    if (door == null)
    {
      log.message("door '" + doorNiagaraId + "' event-history reconcile -- door not resolvable, nothing to do");
      return;
    }
    reconcileCovHistory(door.getSensor(), POSITION_HISTORY_SLOT, positionFlag,
                        doorNiagaraId, "open/close");
    reconcileCovHistory(door.getStrike(), LOCK_HISTORY_SLOT, lockFlag, doorNiagaraId, "lock/unlock");
  }

  /** Add or remove one {@link BBooleanCovHistoryExt} on a point slot. */
    private static void reconcileCovHistory(BControlPoint point, String slot, boolean enable,
                                     String doorNiagaraId, String what)
  {
    if (point == null) return;
    Property prop = point.getProperty(slot);
    if (enable)
    {
      if (prop == null)
      {
        BBooleanCovHistoryExt ext = new BBooleanCovHistoryExt();
        ext.setEnabled(true);
        ext.setHistoryConfig(new BHistoryConfig(BCapacity.makeByRecordCount(DOOR_EVENT_HISTORY_CAPACITY),
                                                BFullPolicy.roll));
        point.add(slot, ext);
        log.message("door '" + doorNiagaraId + "' " + what + " history ENABLED (COV history ext added)");
      }
    }
    else if (prop != null)
    {
      point.remove(prop);
      log.message("door '" + doorNiagaraId + "' " + what + " history DISABLED (COV history ext removed)");
    }
  }

  /** Door for an id ({@code stationName/assignment} of one of its readers), or null. */
  private static BAccessDoor resolveDoor(String doorNiagaraId)
  {
    if (doorNiagaraId == null) return null;
    OrionSession s = open();
    try
    {
      OrionCursor c = s.scan(BAccReaderRec.ORION_TYPE);
      try
      {
        while (c.next())
        {
          BAccReaderRec r = (BAccReaderRec) c.get();
          if (r.getAssignment() == null || r.getAssignment().length() == 0) continue;
          if (!doorNiagaraId.equals(r.getStationName() + "/" + r.getAssignment())) continue;
          BAccessDoor door = doorOf(r);
          if (door != null) return door;
        }
      }
      finally { c.close(); }
    }
    finally { close(s); }
    return null;
  }

  private static BAccessDoor doorOf(BAccReaderRec r)
  {
    try
    {
      BOrd ord = r.getMappedOrd();
      if (ord == null || ord.equals(BOrd.DEFAULT)) return null;
      OrdTarget t = ord.resolve(Sys.getStation(), null);
      BObject o = (t == null) ? null : t.get();
      if (!(o instanceof BAccessReader)) return null;
        BComplex parent = ((BAccessReader) o).getParent();
        return ((parent instanceof BAccessDoor) ? (BAccessDoor) parent : null);

    }
    catch (Exception e) { return null; }
  }

  /** Remove the strike's shared-group link and park its lockdown level at -1. Idempotent. */
  private void unassignStrikeFromSharedGroup(BAccessStrike strike)
  {
    Property linkProp = strike.getProperty(THREAT_GROUP_LINK_NAME);
    if (linkProp != null) strike.remove(linkProp);
    if (strike.getScheduleLockdownThreatLevel() != -1) strike.setScheduleLockdownThreatLevel(-1);
  }

  /**
   * Gate ({@code gate}=true) or un-gate this door's synced access rights to the shared group. Only
   * rights this module owns and that are joined to one of the door's readers are touched.
   */
    private void setDoorRightsThreatBinding(String doorNiagaraId, boolean gate)
  {
    OrionSession s = open();
    try
    {
      Set<String> doorReaderRefs = new LinkedHashSet<>();
      OrionCursor rc = s.scan(BAccReaderRec.ORION_TYPE);
      try
      {
        while (rc.next())
        {
          BAccReaderRec r = (BAccReaderRec) rc.get();
          if (r.getAssignment() == null || r.getAssignment().length() == 0) continue;
          if (doorNiagaraId.equals(r.getStationName() + "/" + r.getAssignment()))
            doorReaderRefs.add(BRef.make(r).toString());
        }
      }
      finally { rc.close(); }
      if (doorReaderRefs.isEmpty()) return;
      int changed = 0;
      OrionCursor c = s.scan(BAccessRight.ORION_TYPE);
      try
      {
        while (c.next())
        {
          BAccessRight ar = (BAccessRight) c.get();
          if (!isOurRight(ar)) continue;
          if (!rightServesAnyReader(s, ar, doorReaderRefs)) continue;
          if (gate)
          {
            ar.setThreatLevelGroup(sharedThreatGroupRef());
            ar.setThreatLevelOperation(BThreatLevelOperationEnum.normal);
            ar.setDefaultAssignedThreatLevel(BThreatLevelEntry.make(ThreatMode.NORMAL.level()));
          }
          else
          {
            ar.setThreatLevelGroup(BRef.NULL);
          }
          s.persist(ar);
          changed++;
        }
      }
      finally { c.close(); }
      if (changed > 0)
        log.message("door '" + doorNiagaraId + "' " + (gate ? "RE-GATED" : "UN-GATED") + " " + changed
            + " access right(s) " + (gate ? "to" : "from") + " the shared threat group (lockdown "
            + (gate ? "applies" : "will not deny cards here") + ")");
    }
    finally { close(s); }
  }

  /** True for a right this module created for an access-right element or a personal access. */
  private static boolean isOurRight(BAccessRight ar)
  {
    UUID k = uuidOf(ar.getAccessRightId());
    return k != null && (SyncId.unpackUnid(k, SyncType.ACCESS_RIGHT_ELEMENT) > 0
        || SyncId.unpackUnid(k, SyncType.PERSONAL_ACCESS) > 0);
  }

  /** True if any reader join of the right points at one of {@code readerRefs}. */
  private static boolean rightServesAnyReader(OrionSession s, BAccessRight ar, Set<String> readerRefs)
  {
    BRef arRef = BRef.make(BAccessRight.TYPE.getTypeSpec(), ar.getAccessRightId());
    OrionCursor jc = s.select(BAccReaderJoin.ORION_TYPE,
        new PropertyValue(BAccReaderJoin.accessRight, arRef));
    try
    {
      while (jc.next())
      {
        BAccReaderJoin j = (BAccReaderJoin) jc.get();
        if (j.getReader() != null && readerRefs.contains(j.getReader().toString()))
          return true;
      }
      return false;
    }
    finally { jc.close(); }
  }

  /**
   * Ensure the shared group exists, wire every non-exempt door's strike to it, then move rights off
   * any legacy per-door group and delete those legacy group records.
   */
  @Override
  public void reconcileThreatInfrastructure(List<String> doorNiagaraIds)
  {
    if (doorNiagaraIds == null || doorNiagaraIds.isEmpty()) return;
    BThreatLevelGroup shared = ensureSharedThreatGroupComponent();
    if (shared == null) return;
    int wired = 0;
    int exemptSkipped = 0;
    for (String id : doorNiagaraIds)
    {
      try
      {
        if (isDoorLockdownExempt(id)) { exemptSkipped++; continue; }
        assignStrikeToSharedGroup(id, shared);
        wired++;
      }
      catch (RuntimeException e)
      {
        log.warning("threat reconcile: could not wire door '" + id + "' strike to the shared group: " + e);
      }
    }
    int repointed = 0;
    int removed = 0;
    OrionSession s = open();
    try
    {
      for (String id : doorNiagaraIds)
      {
        UUID legacyKey = SyncId.forNiagaraObject(SyncType.THREAT_GROUP, id);
        BRef legacyRef = BRef.make(BThreatLevelGroupRec.TYPE.getTypeSpec(), key(legacyKey));
        OrionCursor stale = s.select(BAccessRight.ORION_TYPE,
            new PropertyValue(BAccessRight.threatLevelGroup, legacyRef));
        try
        {
          while (stale.next())
          {
            BAccessRight ar = (BAccessRight) stale.get();
            ar.setThreatLevelGroup(sharedThreatGroupRef());
            s.persist(ar);
            repointed++;
          }
        }
        finally { stale.close(); }
        BThreatLevelGroupRec legacy = (BThreatLevelGroupRec)
            s.read(BThreatLevelGroupRec.ORION_TYPE, key(legacyKey));
        if (legacy != null)
        {
          s.delete(legacy);
          removed++;
        }
      }
    }
    finally { close(s); }
    log.message("threat reconcile: shared group ensured, " + wired + " door strike(s) wired"
        + (exemptSkipped > 0 ? ", " + exemptSkipped + " lockdown-exempt door(s) left out" : "") + ((repointed > 0 || removed > 0)
            ? ("; migrated " + repointed + " right(s) off + removed " + removed + " legacy per-door group(s)") : ""));
  }

  /**
   * Activate the shared group at the mode's threat level through {@link BThreatLevelSetup}. Ignored
   * for a lockdown-exempt door; refused when the group is not under the ES threatLevelGroups
   * container.
   */
    @Override
    public void setDoorThreatMode(String doorNiagaraId, ThreatMode mode)
  {
      if (isDoorLockdownExempt(doorNiagaraId))
    {
      log.message("door '" + doorNiagaraId
              + "' is lockdown-EXEMPT -- ignoring threat mode "
              + mode + " (behaves as if no lockdown)");
      return;
    }

    int level = mode.level();
    BThreatLevelGroup group = ensureSharedThreatGroupComponent();
    assignStrikeToSharedGroup(doorNiagaraId, group);

    BEnterpriseSecurityService es =
        (BEnterpriseSecurityService) Sys.getService(BEnterpriseSecurityService.TYPE);
      if (group != null && es != null && es.getThreatLevelSetup() != null)
      {
          BThreatLevelSetup setup = es.getThreatLevelSetup();

          String stationName = (Sys.getStation() == null) ? "" : Sys.getStation().getStationName();
          BOrd threatOrd = group.getSlotPathOrd();
          if (threatOrd == null || threatOrd.toString().indexOf(THREAT_GROUPS_ORD_SEGMENT) < 0)
          {
              log.warning("REFUSING to activate threat level for door '" + doorNiagaraId +
                      "': shared group ord '" + threatOrd + "' lacks '" + THREAT_GROUPS_ORD_SEGMENT + "'"
                      + " and would break entsec's station web UI. Threat NOT activated -- is the group mounted"
                      + " under the ES threatLevelGroups container?");
              return;
          }

          setup.submit(new BThreatLevelActivationJob(threatOrd, BThreatLevelEntry.make(level),
                  stationName));
          log.message("activated SHARED threat group -> level " + level + " (" + mode + ") via BThreatLevelSetup.submit"
                  + (mode == ThreatMode.LOCKDOWN ? " -- non-exempt cards denied AND scheduled unlock suppressed site-wide"
                  : (mode == ThreatMode.NO_ACCESS ? " -- non-exempt cards denied; scheduled unlock still applies" : " -- cleared")));
    }
    else
    {
      log.warning("cannot activate threat level for door '" + doorNiagaraId
          + "' -- shared group or ThreatLevelSetup not resolvable (group=" + group + ")");
    }
  }

  /** Set or clear the assigned threat level on every grant of the person; grants already at the
   *  desired level are left untouched. */
  @Override
  public void setPersonLockdownExempt(UUID personKey, boolean staticStateLockedExempt, boolean emergencyStaticStateLockedExempt)
  {
      int clearance = emergencyStaticStateLockedExempt ? ThreatMode.LOCKDOWN.level()
              : staticStateLockedExempt ? ThreatMode.NO_ACCESS.level() : -1;

      // NULL clears, a number sets
      BThreatLevelEntry desired = clearance < 0
          ? BThreatLevelEntry.NULL : BThreatLevelEntry.make(clearance);
      OrionSession s = open();
      try
    {
      BRef person = personRef(personKey);
      List<BPersonAccJoin> joins = new ArrayList<>();
      OrionCursor c = s.select(BPersonAccJoin.ORION_TYPE,
          new PropertyValue(BPersonAccJoin.person, person));
      try { while (c.next()) joins.add((BPersonAccJoin) c.get()); }
      finally { c.close(); }
          int changed = 0;
          for (BPersonAccJoin j : joins)
          {
              if (ordinalOf(j.getAssignedThreatLevel()) == ordinalOf(desired))
                  continue;
              // the join is replaced rather than updated in place
              BRef right = j.getAccessRight();
              s.delete(j);
              BPersonAccJoin nj = new BPersonAccJoin();
              nj.setPerson(person);
              nj.setAccessRight(right);
              nj.setAssignedThreatLevel(desired);
              s.persist(nj);
              changed++;
          }
      if (changed > 0)
        log.message("person (holder unid " + SyncId.unpackUnid(personKey, SyncType.CRED_HOLDER) + ") lockdown-exempt clearance "
            + (clearance < 0 ? "cleared" : "SET (threat level " + clearance + " -- bypasses " + (clearance >= ThreatMode.LOCKDOWN.level() ? "no-access AND lockdown" : "no-access") + ")")
            + " across " + changed + " grant(s)");
    }
    finally { close(s); }
  }
  /** Ordinal of a threat level entry, -1 for null. */
  private static int ordinalOf(BThreatLevelEntry e)
  { return e == null ? -1 : e.getOrdinal(); }

  /** Suppress (true) or restore (false) the strike's scheduled unlock via its override schedule. */
  @Override
  public void setDoorScheduleOverride(String doorNiagaraId, boolean suppress)
  {
    BAccessStrike strike = resolveStrike(doorNiagaraId);
    if (strike == null)
    {
      log.message("door '" + doorNiagaraId + "' scheduled-unlock override "
          + (suppress ? "suppress" : "restore") + " -- no strike, nothing to do");
      return;
    }
    strike.setOverrideSchedule(suppress ? new BStatusBoolean(false) : new BStatusBoolean(false, BStatus.nullStatus));
    log.message("door '" + doorNiagaraId + "' scheduled unlock "
        + (suppress ? "SUPPRESSED (access-controlled override -- door returns to card-access; cards still work)" : "restored (office-mode schedule resumes)"));
  }

  // -------------------------------------------------------------------------
  // person / credential-holder  (BPerson)
  // -------------------------------------------------------------------------

  @Override
  public boolean personExists(UUID personKey)
  {
    OrionSession s = open();
    try { return s.read(BPerson.ORION_TYPE, key(personKey)) != null; }
    finally { close(s); }
  }

  @Override
  public void putPerson(UUID personKey, String firstName, String middleInitial,
                        String lastName, String pin, boolean enabled)
  {
    OrionSession s = open();
    try
    {
      BPerson p = (BPerson) s.read(BPerson.ORION_TYPE, key(personKey));
      if (p == null) { p = new BPerson(); p.setPersonId(key(personKey)); }
      p.setFirstName(trim(firstName, 30));
      p.setMiddleInitial(trim(middleInitial, 5));
      p.setLastName(trim(lastName, 30));
      // an absent PIN leaves the stored one untouched
      if (pin != null && pin.length() > 0) p.setPinNumber(BPassword.make(trim(pin, 9)));
      s.persist(p);
    }
    finally { close(s); }
  }

  @Override
  public void deletePerson(UUID personKey)
  {
    OrionSession s = open();
    try { deletePersonIn(s, personKey); }
    finally { close(s); }
  }

  /** Delete one person and the badges it owns (caller owns the session). */
  private static void deletePersonIn(OrionSession s, UUID personKey)
  {
    BUuid pk = key(personKey);
    OrionCursor c = s.scan(BBadge.ORION_TYPE);
    try
    {
      while (c.next())
      {
        BBadge b = (BBadge) c.get();
        if (pk.equals(refUuid(b.getOwner()))) s.delete(b);
      }
    }
    finally { c.close(); }
    BPerson p = (BPerson) s.read(BPerson.ORION_TYPE, key(personKey));
    if (p != null) s.delete(p);
  }

  @Override
  public void deleteOurPersons()
  {
    OrionSession s = open();
    try
    {
      // collect first, then delete outside the cursor
      List<UUID> ours = new ArrayList<>();
      OrionCursor c = s.scan(BPerson.ORION_TYPE);
      try
      {
        while (c.next())
        {
          BPerson p = (BPerson) c.get();
          if (SyncId.unpackUnid(uuidOf(p.getPersonId()), SyncType.CRED_HOLDER) >= 0) ours.add(uuidOf(p.getPersonId()));
        }
      }
      finally { c.close(); }
      for (UUID k : ours) deletePersonIn(s, k);
      if (!ours.isEmpty())
        log.message("resync: swept " + ours.size() + " synced holder(s) (BPerson); operator records left intact");
    }
    finally { close(s); }
  }

  // -------------------------------------------------------------------------
  // AccessRecordEnumerator
  // -------------------------------------------------------------------------

  /** Unids of the synced records of {@code type} currently on the station. */
  @Override
  public Set<Integer> syncedUnids(RecordType type)
  {
    switch (type)
    {
      case CRED:        return syncedCredUnids();
      case CRED_HOLDER: return syncedCredHolderUnids();
      case SCHED:       return syncedSchedUnids();
      case PRIV:        return syncedPrivUnids();
      case HOL:         return syncedHolUnids();
      default:          return Collections.emptySet();
    }
  }

  /** Card unids from the badges' {@code z9flex:cred=} markers. */
  private Set<Integer> syncedCredUnids()
  {
    Set<Integer> out = new HashSet<>();
    OrionSession s = open();
    try
    {
      OrionCursor c = s.scan(BBadge.ORION_TYPE);
      try
      {
        while (c.next())
        {
          Integer u = credUnidFromMarker(((BBadge) c.get()).getBDescription());
          if (u != null) out.add(u);
        }
      }
      finally { c.close(); }
    }
    finally { close(s); }
    return out;
  }

  /** Holder unids from the persons' sync keys. */
  private Set<Integer> syncedCredHolderUnids()
  {
    Set<Integer> out = new HashSet<>();
    OrionSession s = open();
    try
    {
      OrionCursor c = s.scan(BPerson.ORION_TYPE);
      try
      {
        while (c.next())
        {
          int u = SyncId.unpackUnid(uuidOf(((BPerson) c.get()).getPersonId()), SyncType.CRED_HOLDER);
          if (u >= 0) out.add(u);
        }
      }
      finally { c.close(); }
    }
    finally { close(s); }
    return out;
  }

  /** Schedule unids from the schedule records' keys. */
  private Set<Integer> syncedSchedUnids()
  {
    Set<Integer> out = new HashSet<>();
    for (UUID k : ourScheduleKeys())
    {
      int u = SyncId.unpackUnid(k, SyncType.SCHED);
      if (u >= 0) out.add(u);
    }
    return out;
  }

  /** Privilege unids from the rights' {@code z9flex:priv=} markers, skipping anchor rights. */
  private Set<Integer> syncedPrivUnids()
  {
    Set<Integer> out = new HashSet<>();
    OrionSession s = open();
    try
    {
      OrionCursor c = s.scan(BAccessRight.ORION_TYPE);
      try
      {
        while (c.next())
        {
          BAccessRight ar = (BAccessRight) c.get();
          int u = privFromMarker(ar.getAcDescription());
          if (u < 0 || SyncId.unpackUnid(uuidOf(ar.getAccessRightId()), SyncType.PRIV_ANCHOR) >= 0) continue;
          out.add(u);
        }
      }
      finally { c.close(); }
    }
    finally { close(s); }
    return out;
  }

  /** Holiday unids from the date slot names in our holiday calendar. */
  private Set<Integer> syncedHolUnids()
  {
    Set<Integer> out = new HashSet<>();
    BValue schedv = acs().get(SCHED_CONTAINER);
    if (!(schedv instanceof BComponent)) return out;
    BValue calv = ((BComponent) schedv).get(HOLIDAY_CALENDAR);
    if (!(calv instanceof BCalendarSchedule)) return out;
    BDateSchedule[] dates = ((BCalendarSchedule) calv).getChildren(BDateSchedule.class);
    for (int i = 0; i < dates.length; i++)
    {
      Integer u = holUnidFromSlot(dates[i].getName());
      if (u != null) out.add(u);
    }
    return out;
  }

  /** Card unid from a {@code z9flex:cred=} marker (a {@code #<format>} tail is dropped), or null. */
  private static Integer credUnidFromMarker(String bDesc)
  {
    if (bDesc == null || !bDesc.startsWith(CRED_MARKER_PREFIX)) return null;
    String s = bDesc.substring(CRED_MARKER_PREFIX.length());
    int hash = s.indexOf('#');
    if (hash >= 0) s = s.substring(0, hash);  // "<unid>#<formatUnid>"
    try { return Integer.parseInt(s.trim()); }
    catch (NumberFormatException e) { return null; }
  }

  /** Holiday unid from a slot name {@code hol_<unid>_<dayIndex>}, or null. */
  private static Integer holUnidFromSlot(String slotName)
  {
    if (slotName == null || !slotName.startsWith("hol_")) return null;
    String rest = slotName.substring("hol_".length());
    int us = rest.indexOf('_');
    if (us < 0) return null;
    try
    {
      return Integer.parseInt(rest.substring(0, us));
    }
    catch (NumberFormatException e) { return null; }
  }


  // -------------------------------------------------------------------------
  // credential / card  (BBadge)
  // -------------------------------------------------------------------------

  /**
   * Create or update the badge for a synced card. The badge carries the credential, facility code,
   * owner, status, validity window and Wiegand format; {@code bDescription} carries the
   * {@link #credMarker} marker. A credential too wide for its format is rejected; a persist failure
   * is logged and the badge skipped.
   */
  @Override
  public void putBadge(String credential, int facilityCode, UUID ownerPersonKey, boolean enabled,
                       long effectiveMillis, long expiresMillis, int credUnid, int cardFormatUnid,
                       WiegandFormatDef cardFormat)
  {
    int credBits = (cardFormat != null) ? cardFormat.getCredentialLength() : 16;
    if (!WiegandFormatDef.credentialFits(credential, credBits))
    {
      log.warning("badge for cred unid=" + credUnid + " (card '" + credential
          + "') does not fit the " + credBits + "-bit credential field of its Wiegand format"
          + " -- cannot create credential; the card's real (wider) format may not have synced yet");
      return;
    }

    OrionSession s = open();
    try
    {
      String marker = credMarker(credUnid, cardFormatUnid);
      BRef wiegand = wiegandRef(s, cardFormat);

      BBadge b = cardsClearedThisApply ? null : findBadgeByMarker(s, marker);
      if (b == null) b = new BBadge();

      b.setCredential(credential == null ? "0" : credential);
      b.setFacilityCode(Integer.toString(facilityCode));
      b.setBDescription(marker);
      b.setWiegandFormat(wiegand);
      b.setOwner(personRef(ownerPersonKey));
      // 0 means no bound on the validity window
      b.setStatus(enabled ? BBadgeStatus.active : BBadgeStatus.disabled);
      b.setIssueDate(effectiveMillis > 0L ? BAbsTime.make(effectiveMillis) : BAbsTime.DEFAULT);
      b.setExpirationDate(expiresMillis > 0L ? BAbsTime.make(expiresMillis) : BAbsTime.DEFAULT);

      try
      {
        s.persist(b);
        log.message("card: cred unid=" + credUnid + " -> badge credential '" + credential
            + "' facility " + facilityCode + " badgeId=" + b.getBadgeId()
            + " (Wiegand " + ((cardFormat == null) ? "HID26 default" : cardFormat.toString()) + ")");
      }
      catch (RuntimeException e)
      {
        logBadgePersistFailure(s, b, e, credUnid, credential, facilityCode, cardFormat);
      }
    }
    finally { close(s); }
  }

  /** Badge marker: {@code z9flex:cred=<unid>}, plus {@code #<formatUnid>} when a card format is given. */
  static String credMarker(int credUnid, int cardFormatUnid)
  {
    return (cardFormatUnid > 0)
        ? CRED_MARKER_PREFIX + credUnid + "#" + cardFormatUnid
        : CRED_MARKER_PREFIX + credUnid;
  }

  /** True when {@code bDesc} is {@code credUnid}'s marker, bare or with a {@code #<format>} tail. */
  private static boolean markerMatchesCred(String bDesc, int credUnid)
  {
    if (bDesc == null) return false;
    String base = CRED_MARKER_PREFIX + credUnid;
    return bDesc.equals(base) || bDesc.startsWith(base + "#");
  }

  /** The badge whose description equals {@code marker}, or null. */
  private static BBadge findBadgeByMarker(OrionSession s, String marker)
  {
    OrionCursor c = s.scan(BBadge.ORION_TYPE);
    try
    {
      while (c.next())
      {
          BBadge b = (BBadge) c.get();
          if (marker.equals(b.getBDescription())) return b;
      }
    }
    finally { c.close(); }
    return null;
  }

  /**
   * Log why a badge could not be persisted: for a badgeId unique-constraint collision, name the
   * badge already holding that id; otherwise log the failure. Either way the badge is skipped.
   */
  private void logBadgePersistFailure(OrionSession s, BBadge b, RuntimeException e,
                                      int credUnid, String credential, int facilityCode,
                                      WiegandFormatDef format)
  {
    String fmtDesc = (format == null) ? "HID26 default (16-bit credential, no facility field)"
                                       : format.toString();
    int facLen = (format == null) ? 0 : format.getFacilityLength();
    String facNote = (facilityCode != 0 && facLen == 0)
        ? " NOTE: facility " + facilityCode + " cannot be encoded by this format (no facility field,"
          + " facilityLength=0), so it is dropped from the badgeId -- cards differing ONLY by facility"
          + " collapse onto one badgeId."
        : "";
    if (isUniqueConstraintViolation(e))
    {
      BBadge existing = (b.getBadgeId() == null || b.getBadgeId().isEmpty())
          ? null : findBadgeByBadgeId(s, b.getBadgeId());
      String held = (existing == null)
          ? "no committed badge with that badgeId was found on lookup (a same-apply duplicate not yet"
            + " visible, or a record the scan does not reach)"
          : "already held by " + describeConflictingBadge(existing, credUnid);
      log.error("badge for cred unid=" + credUnid + " (card '" + credential + "', facility "
          + facilityCode + ", format " + fmtDesc + ") could not be persisted -- badgeId '"
          + b.getBadgeId() + "' COLLIDES: " + held + ". Skipping this badge; the rest of the sync"
          + " proceeds." + facNote, e);
    }
    else
    {
      log.error("badge for cred unid=" + credUnid + " (card '" + credential + "', facility "
          + facilityCode + ", format " + fmtDesc + ") could not be persisted (" + e + ") -- skipping."
          + (facNote.isEmpty() ? " If the card is over-capacity, its real (wider) format may not have"
             + " synced yet." : facNote), e);
    }
  }

  /** True when {@code t} or a cause is a unique/integrity constraint violation, by type or message. */
  static boolean isUniqueConstraintViolation(Throwable t)
  {
    for (Throwable c = t; c != null; c = c.getCause())
    {
      if (c instanceof SQLIntegrityConstraintViolationException) return true;
      String m = c.getMessage();
      if (m == null) continue;
      String lower = m.toLowerCase(Locale.ROOT);
      if (lower.contains("unique constraint") || lower.contains("integrity constraint")
          || lower.contains("badgepk"))
        return true;
    }
    return false;
  }

  /** The badge carrying {@code badgeId}, or null. */
  private static BBadge findBadgeByBadgeId(OrionSession s, String badgeId)
  {
    OrionCursor c = s.scan(BBadge.ORION_TYPE);
    try
    {
      while (c.next())
      {
        BBadge b = (BBadge) c.get();
        if (badgeId.equals(b.getBadgeId())) return b;
      }
    }
    finally { c.close(); }
    return null;
  }

  /** Describe a badge in a collision report: its origin plus credential, facility and status. */
  private static String describeConflictingBadge(BBadge b, int forCredUnid)
  {
    String desc = b.getBDescription();
    String origin;
    if (desc != null && desc.startsWith(CRED_MARKER_PREFIX))
    {
      origin = markerMatchesCred(desc, forCredUnid)
          ? "a z9 badge of THIS cred (marker '" + desc + "')"
          : "a z9 badge of a DIFFERENT cred (marker '" + desc + "')";
    }
    else
    {
      origin = "a non-z9 badge (description "
          + ((desc == null || desc.isEmpty()) ? "empty" : "'" + desc + "'") + ")";
    }
    return origin + ", credential '" + b.getCredential() + "', facility " + b.getFacilityCode()
        + ", status " + b.getStatus();
  }

  /** All badges carrying {@code credUnid}'s marker, bare or qualified. */
  private static List<BBadge> findBadgesByCred(OrionSession s, int credUnid)
  {
    List<BBadge> out = new ArrayList<>();
    OrionCursor c = s.scan(BBadge.ORION_TYPE);
    try
    {
      while (c.next())
      {
        BBadge b = (BBadge) c.get();
        if (markerMatchesCred(b.getBDescription(), credUnid)) out.add(b);
      }
    }
    finally { c.close(); }
    return out;
  }

  /**
   * Reference to the {@code BWiegandFormat} for {@code format}: the built-in HID26 format when null,
   * otherwise the record with the derived format id (repaired if broken), created when missing.
   */
    private static BRef wiegandRef(OrionSession s, WiegandFormatDef format)
  {
    if (format == null) {
            return BRef.make(BWiegandFormat.TYPE.getTypeSpec(), AccessControlConst.HID26_UUID);
    }

      BUuid id = wiegandFormatIdFor(format);
    OrionCursor c = s.scan(BWiegandFormat.ORION_TYPE);
    try
    {
      while (c.next())
      {
        BWiegandFormat wf = (BWiegandFormat) c.get();
        if (id.equals(wf.getWiegandFormatId()))
          {
            repairIfBroken(s, wf, format);
            return BRef.make(wf);
          }
      }
    }
    finally { c.close(); }

    return synthesizeWiegandFormat(s, format, id);
  }

  /** Stable format id derived from the format's layout. */
  private static BUuid wiegandFormatIdFor(WiegandFormatDef f)
  {
      return wiegandFormatIdForFields(f.getBitLength(), f.getCredentialStart(),
              f.getCredentialLength(), f.getFacilityStart(), f.getFacilityLength(),
              f.getParityBits(), f.getPinnedFacility());
  }

  /** Name-based UUID over the layout fields and the optional pinned facility. */
  private static BUuid wiegandFormatIdForFields(int bitlen, int credstart, int credlen,
          int facstart, int faclen, int parity, Integer pinned) {
      String base = "z9open-wiegand:" + bitlen + "/" + credstart + "/" + credlen + "/"
              + facstart + "/" + faclen + "/" + parity
              + ((pinned != null) ? ("/fc" + pinned) : "");

      return BUuid.make(UUID.nameUUIDFromBytes(base.getBytes(StandardCharsets.UTF_8)).toString());
  }

  /** True for the built-in HID26 format and for records whose id matches the layout-derived id,
   *  with or without the pinned facility. */
  private static boolean formatRecordIsOurs(BWiegandFormat wf)
  {
      BUuid id = wf.getWiegandFormatId();
      if (id == null) return false;
      if (AccessControlConst.HID26_UUID.equals(id)) return true;

      Integer pin = null;
      String fc = wf.getFacilityCode();
      if (fc != null && fc.trim().length() > 0) {
              try { pin = Integer.parseInt(fc.trim()); } catch (NumberFormatException ignore) {
                      pin = null;
              }
      }
      if (id.equals(wiegandFormatIdForFields(wf.getBitLength(), wf.getCredentialStart(),
          wf.getCredentialLength(), wf.getFacilityStart(), wf.getFacilityLength(),
          wf.getParityBits(), pin))) return true;
      return pin != null && id.equals(wiegandFormatIdForFields(wf.getBitLength(), wf.getCredentialStart(),
              wf.getCredentialLength(), wf.getFacilityStart(), wf.getFacilityLength(), wf.getParityBits(), null));

  }

  /**
   * Rebuild a missing name, a format string whose length differs from the bit length, or a parity
   * string of the wrong length. A failed persist is logged and ignored.
   */
  private static void repairIfBroken(OrionSession s, BWiegandFormat wf, WiegandFormatDef format)
  {
      StringBuilder fixed = new StringBuilder();

      String name = wf.getWiegandFormatName();
      if (name == null || name.trim().isEmpty()) {
              wf.setWiegandFormatName(z9FormatName(format));
              fixed.append(" name");
      }

      String fmt = wf.getFormat();
      if (fmt == null || fmt.length() != wf.getBitLength()) {
              wf.setFormat(buildFormatString(format));
              fixed.append(" format");
      }

      String parity = wf.getParity();
      if (wf.getParityBits() > 0 &&
              (parity == null || parity.length() != (wf.getParityBits() * wf.getBitLength())) &&
              !format.getParities().isEmpty()) {
              wf.setFormat(buildFormatString(format));
              wf.setParity(buildParityString(format));
              fixed.append(" parity");
      }

      if (fixed.length() == 0) return;
      try
      {
          s.persist(wf);
          log.message("card-format: repaired station Wiegand format " + format
                  + " (id=" + wf.getWiegandFormatId() + "):" + fixed
                  + " -> name='" + wf.getWiegandFormatName() + "'"
                  + " format='" + wf.getFormat() + "' parity='" + wf.getParity() + "'");
      }
      catch (RuntimeException e)
      {
          log.warning("card-format: could not repair station Wiegand format " + format
                  + " (id=" + wf.getWiegandFormatId() + "," + fixed + "): " + e);
      }
  }

  /** Display name for a synthesized format, built from its layout. */
  private static String z9FormatName(WiegandFormatDef format)
  {
      return "Z9 Open " + format.getBitLength()
              + "-bit c" + format.getCredentialStart() + "/" + format.getCredentialLength()
              + " f" + format.getFacilityStart() + "/" + format.getFacilityLength()
              + " p" + format.getParityBits()
              + ((format.getPinnedFacility() != null) ? " fc" + format.getPinnedFacility() : "");
  }

  /** Create and persist a station Wiegand format record for a downloaded card format. */
  private static BRef synthesizeWiegandFormat(OrionSession s, WiegandFormatDef format, BUuid id)
  {
    BWiegandFormat wf = new BWiegandFormat();
    wf.setWiegandFormatId(id);
    wf.setBitLength(format.getBitLength());
    wf.setCredentialStart(format.getCredentialStart());
    wf.setCredentialLength(format.getCredentialLength());
    wf.setFacilityStart(format.getFacilityStart());
    wf.setFacilityLength(format.getFacilityLength());
    wf.setParityBits(format.getParityBits());
    if (format.getPinnedFacility() != null)
      wf.setFacilityCode(format.getPinnedFacility().toString());

    wf.setWiegandFormatName(z9FormatName(format));
    wf.setFormat(buildFormatString(format));
    wf.setParity(buildParityString(format));

    s.persist(wf);
    log.message("card-format: synthesized station Wiegand format " + format
        + " (id=" + wf.getWiegandFormatId() + ") format='" + wf.getFormat() + "'"
        + " parity='" + wf.getParity() + "'"
        + " -- a downloaded Flex card format the site had not predefined; cards on it can now encode to a badge");
    return BRef.make(wf);
  }

  /**
   * Format layout string, one character per bit: {@code 'F'} facility, {@code 'N'} credential,
   * {@code 'P'} parity, {@code '.'} unused. Positions outside the bit length are skipped.
   */
  public static String buildFormatString(WiegandFormatDef format)
  {
    char[] fmt = new char[format.getBitLength()];
    Arrays.fill(fmt, '.');
    fill(fmt, format.getFacilityStart(), format.getFacilityLength(), 'F');
    fill(fmt, format.getCredentialStart(), format.getCredentialLength(), 'N');
    for (WiegandFormatDef.Parity px : format.getParities())
    {
      if (px.getPosition() >= 0 && px.getPosition() < fmt.length) fmt[px.getPosition()] = 'P';
    }
    return new String(fmt);
  }

  /** Parity string: for each parity, one bit-length run with {@code 'O'} (odd) or {@code 'E'} (even)
   *  at the parity bit and at each masked source bit, {@code '-'} elsewhere; runs concatenated. */
  public static String buildParityString(WiegandFormatDef format)
  {
    StringBuilder parity = new StringBuilder();
    for (WiegandFormatDef.Parity px : format.getParities())
    {
      char[] mask = new char[format.getBitLength()];
      Arrays.fill(mask, '-');
      char mark = px.isOdd() ? 'O' : 'E';
        if (px.getPosition() >= 0 && px.getPosition() < mask.length) mask[px.getPosition()] = mark;
      // a null mask covers every source bit
      for (int k = 0; k < px.getSrcLen(); k++)
      {
          if (px.getMask() != null && !(k < px.getMask().length() && px.getMask().charAt(k) == '1'))
            continue;
        int bit = px.getSrcStart() + k;
        if (bit >= 0 && bit < mask.length) mask[bit] = mark;
      }
      parity.append(mask);
    }
    return parity.toString();
  }

  /** Mark {@code [start, start+count)} in the format bit array, bound-guarded. */
  private static void fill(char[] buf, int start, int count, char mark)
  {
    for (int i = 0; i < count; i++)
    {
      int at = start + i;
      if (at >= 0 && at < buf.length) buf[at] = mark;
    }
  }

  /** Drop every badge for one removed cred. */
  @Override
  public void deleteBadgeForCred(int credUnid)
  {
    OrionSession s = open();
    try
    {
      for (BBadge b : findBadgesByCred(s, credUnid)) s.delete(b);
    }
    finally { close(s); }
  }

  /** Drop every synced badge (those with a {@code z9flex:cred=} marker), leaving operator badges,
   *  and flag {@link #cardsClearedThisApply}. */
  @Override
  public void deleteOurBadges()
  {
    OrionSession s = open();
    try
    {
      List<BBadge> ours = new ArrayList<>();
      OrionCursor c = s.scan(BBadge.ORION_TYPE);
      try
      {
        while (c.next())
        {
          BBadge b = (BBadge) c.get();
          if (b.getBDescription() != null && b.getBDescription().startsWith(CRED_MARKER_PREFIX))
            ours.add(b);
        }
      }
      finally { c.close(); }
      for (BBadge b : ours) s.delete(b);
      if (!ours.isEmpty())
        log.message("resync: swept " + ours.size() + " synced card(s) (BBadge); operator records left intact");
    }
    finally { close(s); }
    cardsClearedThisApply = true;
  }

  // -------------------------------------------------------------------------
  // card-format store persistence - a Base64 string slot on the access control service
  // -------------------------------------------------------------------------

  private static volatile boolean formatStoreSaveWarned = false;

  /** Max length of {@code BAccessRight.accessRightName}. */
    static final int ACCESS_RIGHT_NAME_MAX = 64;

  @Override
  public Z9LocalStore.PersistenceSink formatStoreSink()
  {
    return new Z9LocalStore.PersistenceSink()
    {
      @Override public byte[] load()
      {
        try
        {
          BValue v = acs().get(FORMAT_STORE_SLOT);
          if (!(v instanceof BString)) return null;
          String b64 = ((BString) v).getString();
          return (b64 == null || b64.isEmpty()) ? null : Base64.getDecoder().decode(b64);
        }
        catch (RuntimeException e)
        {
          log.warning("could not load the persisted card-format store (starting empty; a resync rebuilds it): " + e);
          return null;
        }
      }

      @Override public void save(byte[] bytes)
      {
        try
        {
          BAccessControlService acs = acs();
          BString blob = BString.make(Base64.getEncoder().encodeToString(bytes));
          Property p = acs.getProperty(FORMAT_STORE_SLOT);
          if (p == null) acs.add(FORMAT_STORE_SLOT, blob);
          else acs.set(p, blob);
          formatStoreSaveWarned = false;
        }
        catch (RuntimeException e)
        {
          // warn once until the next successful save
          if (!formatStoreSaveWarned)
          {
            formatStoreSaveWarned = true;
            log.warning("could not persist the card-format store (it stays in memory; a resync "
                + "rebuilds it) -- suppressing repeats until the next successful save: " + e);
          }
        }
      }
    };
  }

  /** Remove the persisted card-format store slot on factory reset. Best-effort. */
  public static void clearPersistedFormatStore()
  {
    try
    {
      BAccessControlService acs = acs();
      Property p = acs.getProperty(FORMAT_STORE_SLOT);
      if (p != null) {
              acs.remove(p);
              log.message("factory reset: cleared the local card-format store (" + FORMAT_STORE_SLOT + ")");
      }
    }
    catch (RuntimeException e) { log.warning("could not clear the persisted card-format store on factory reset: " + e); }
  }

  // -------------------------------------------------------------------------
  // privilege / access right  (BAccessRight) + person<->right grant  (BPersonAccJoin)
  // -------------------------------------------------------------------------

  @Override
  public void putRight(UUID rightKey, String name, int privUnid, UUID schedKey, String doorNiagaraId)
  {
    upsertRight(rightKey, name, PRIV_MARKER_PREFIX + privUnid, schedKey, doorNiagaraId);
  }

  @Override
  public void putPersonalRight(UUID rightKey, String name, UUID schedKey, String doorNiagaraId)
  {
    upsertRight(rightKey, name, "", schedKey, doorNiagaraId);
  }

  /** Name suffix identifying the right: {@code [z9:<unid>]} or {@code [z9:p<unid>]} for personal access. */
  static String rightTag(UUID rightKey)
  {
    int unid = SyncId.unpackUnid(rightKey, SyncType.ACCESS_RIGHT_ELEMENT);
    return unid >= 0 ? " [z9:" + unid + "]" : " [z9:p" + SyncId.unpackUnid(rightKey, SyncType.PERSONAL_ACCESS) + "]";
  }

  /** Right name within {@link #ACCESS_RIGHT_NAME_MAX}: the description cut to fit, an attempt counter
   *  from the second attempt on, then the tag. */
  public static String rightName(String desc, String tag, int attempt)
  {
    String suffix = (attempt > 1 ? " (" + attempt + ")" : "") + tag;
    int room = ACCESS_RIGHT_NAME_MAX - suffix.length();
    return (desc.length() > room ? desc.substring(0, room) : desc) + suffix;
  }

  /** Persist the right under the first name not held by another right. */
  private static void persistWithFreeName(OrionSession s, BAccessRight ar, UUID rightKey, String desc, String tag)
  {
    for (int attempt = 1; ; attempt++)
    {
      String name = rightName(desc, tag, attempt);
      if (nameHeldByOther(s, name, rightKey)) continue;
      ar.setAccessRightName(name);
      try
      {
        s.persist(ar);
      }
      catch (RuntimeException e)
      {
        // the name was taken meanwhile: try the next one
        if (nameHeldByOther(s, name, rightKey)) continue;
        throw e;
      }
      if (attempt > 1)
        log.warning("access right " + rightKey + ": name '" + rightName(desc, tag, 1)
            + "' is held by another access right -- named it '" + name + "'");
      return;
    }
  }

  /** True when a right other than {@code rightKey} carries {@code name}. */
  private static boolean nameHeldByOther(OrionSession s, String name, UUID rightKey)
  {
    OrionCursor c = s.select(BAccessRight.ORION_TYPE,
        new PropertyValue(BAccessRight.accessRightName, BString.make(name)));
    try
    {
      while (c.next())
      {
        if (!rightKey.equals(uuidOf(((BAccessRight) c.get()).getAccessRightId()))) return true;
      }
      return false;
    }
    finally { c.close(); }
  }

  /**
   * Create or update an access right: description marker, schedule (the always-active one when none
   * is given), lockdown gating for a non-exempt door, a free name, and its reader joins.
   */
  private void upsertRight(UUID rightKey, String name, String acDescription, UUID schedKey, String doorNiagaraId)
  {
    OrionSession s = open();
    try
    {
      BAccessRight ar = (BAccessRight) s.read(BAccessRight.ORION_TYPE, key(rightKey));
      if (ar == null)
      {
        ar = new BAccessRight();
        ar.setAccessRightId(key(rightKey));
      }
      ar.setAcDescription(acDescription);
      ar.setSchedule(schedRef(schedKey != null ? schedKey : ensureAlwaysActiveSchedule()));
      BThreatLevelGroup sharedGroup = null;
      boolean doorExempt = doorNiagaraId != null && isDoorLockdownExempt(doorNiagaraId);
      if (doorNiagaraId != null && !doorExempt)
      {
        sharedGroup = ensureSharedThreatGroupComponent();
        ar.setThreatLevelGroup(sharedThreatGroupRef());
        ar.setThreatLevelOperation(BThreatLevelOperationEnum.normal);
        ar.setDefaultAssignedThreatLevel(BThreatLevelEntry.make(ThreatMode.NORMAL.level()));
      }
      else if (doorExempt)
      {
        ar.setThreatLevelGroup(BRef.NULL);
      }
      persistWithFreeName(s, ar, rightKey, name, rightTag(rightKey));
      reconcileReaderJoins(s, rightKey, doorNiagaraId);
      if (doorNiagaraId != null && !doorExempt) assignStrikeToSharedGroup(doorNiagaraId, sharedGroup);
    }
    finally { close(s); }
  }

  /** Replace the right's reader joins with joins to every reader of the door. */
  private static void reconcileReaderJoins(OrionSession s, UUID rightKey, String doorNiagaraId)
  {
    BRef right = rightRef(rightKey);
    OrionCursor existing = s.select(BAccReaderJoin.ORION_TYPE, new PropertyValue(BAccReaderJoin.accessRight, right));
    try
    {
      while (existing.next()) s.delete((BIOrionObject) existing.get());
    }
    finally { existing.close(); }
    if (doorNiagaraId == null) return;
    int joined = 0;
    OrionCursor readers = s.scan(BAccReaderRec.ORION_TYPE);
    try
    {
      while (readers.next())
      {
        BAccReaderRec r = (BAccReaderRec) readers.get();
        if (r.getAssignment() == null || r.getAssignment().length() == 0) continue;
        if (!doorNiagaraId.equals(r.getStationName() + "/" + r.getAssignment())) continue;
        BAccReaderJoin j = new BAccReaderJoin();
        j.setAccessRight(right);
        j.setReader(BRef.make(r));
        s.persist(j);
        joined++;
      }
    }
    finally { readers.close(); }
    if (joined == 0)
      log.warning("access right joined to ZERO readers for door '" + doorNiagaraId
          + "' -- it will grant nothing; check the door's reader assignment matches");
  }

  @Override
  public List<UUID> rightKeysForPriv(int privUnid)
  {
    String marker = PRIV_MARKER_PREFIX + privUnid;
    OrionSession s = open();
    try
    {
      List<UUID> out = new ArrayList<>();
      OrionCursor c = s.scan(BAccessRight.ORION_TYPE);
      try
      {
        while (c.next())
        {
          BAccessRight ar = (BAccessRight) c.get();
          UUID k = uuidOf(ar.getAccessRightId());
          if (marker.equals(ar.getAcDescription()) && SyncId.unpackUnid(k, SyncType.PRIV_ANCHOR) < 0) out.add(k);
        }
      }
      finally { c.close(); }
      return out;
    }
    finally { close(s); }
  }

  @Override
  public void deleteRight(UUID rightKey)
  {
    OrionSession s = open();
    try
    {
      BAccessRight ar = (BAccessRight) s.read(BAccessRight.ORION_TYPE, key(rightKey));
      if (ar != null) s.delete(ar);
    }
    finally { close(s); }
  }

  @Override
  public void deleteRightsForPriv(int privUnid)
  {
    for (UUID k : rightKeysForPriv(privUnid)) deleteRight(k);
    deleteAnchorRight(privUnid);
  }

  @Override
  public void deleteOurRights()
  {
    OrionSession s = open();
    try
    {
      List<BAccessRight> ours = new ArrayList<>();
      OrionCursor c = s.scan(BAccessRight.ORION_TYPE);
      try
      {
        while (c.next())
        {
          BAccessRight ar = (BAccessRight) c.get();
          UUID k = uuidOf(ar.getAccessRightId());
          boolean isOurs = SyncId.unpackUnid(k, SyncType.ACCESS_RIGHT_ELEMENT) >= 0
              || SyncId.unpackUnid(k, SyncType.PERSONAL_ACCESS) >= 0
              || SyncId.unpackUnid(k, SyncType.PRIV_ANCHOR) >= 0;
          if (isOurs) ours.add(ar);
        }
      }
      finally { c.close(); }
      for (BAccessRight ar : ours) s.delete(ar);
      if (!ours.isEmpty())
        log.message("resync: swept " + ours.size() + " synced access right(s); operator records left intact");
    }
    finally { close(s); }
  }

  // -------------------------------------------------------------------------
  // foreign-record purge - records not created by this module are archived, then deleted
  // -------------------------------------------------------------------------

  @Override
  public ForeignPurgeCounts purgeForeignAccessRecords()
  {
    List<StrikeCut> strikeCuts = findForeignStrikeLinks();
    OrionSession s = open();
    ForeignRecords foreign;
    try
    {
      foreign = findForeignRecords(s);
      if (foreign.isEmpty() && strikeCuts.isEmpty()) return ForeignPurgeCounts.NONE;
      // throws (and so deletes nothing) when the archive cannot be written
      archive(foreign, strikeCuts);
      for (BBadge b : foreign.badges) s.delete(b);
      for (BPerson p : foreign.persons) deletePersonIn(s, uuidOf(p.getPersonId()));
      for (BAccessRight ar : foreign.rights) s.delete(ar);
      for (BWiegandFormat wf : foreign.formats) s.delete(wf);
    }
    finally { close(s); }
    int strikeLinks = cutForeignStrikeLinks(strikeCuts);
    ForeignPurgeCounts counts = new ForeignPurgeCounts(foreign.persons.size(), foreign.badges.size(),
        foreign.rights.size(), foreign.formats.size(), strikeLinks);
    log.message("purgeForeignAccessRecords: removed " + counts
        + " NOT authored by this module (Flex is the exclusive access-control authority)");
    return counts;
  }

  /** Foreign records found by {@link #findForeignRecords}, plus the names used in the archive. */
  private static final class ForeignRecords
  {
    final List<BBadge> badges = new ArrayList<>();
    final List<BPerson> persons = new ArrayList<>();
    final List<BAccessRight> rights = new ArrayList<>();
    final List<BWiegandFormat> formats = new ArrayList<>();
    final List<BPersonAccJoin> grants = new ArrayList<>();
    final Map<UUID, String> personNames = new HashMap<>();
    final Map<UUID, String> rightNames = new HashMap<>();

    boolean isEmpty()
    {
      return badges.isEmpty() && persons.isEmpty() && rights.isEmpty() && formats.isEmpty();
    }
  }

  private ForeignRecords findForeignRecords(OrionSession s)
  {
    ForeignRecords f = new ForeignRecords();
    OrionCursor bc = s.scan(BBadge.ORION_TYPE);
    try
    {
      while (bc.next())
      {
        BBadge b = (BBadge) bc.get();
        if (credUnidFromMarker(b.getBDescription()) == null) f.badges.add(b);
      }
    }
    finally { bc.close(); }
    Set<UUID> foreignPersonKeys = new HashSet<>();
    OrionCursor pc = s.scan(BPerson.ORION_TYPE);
    try
    {
      while (pc.next())
      {
        BPerson p = (BPerson) pc.get();
        UUID k = uuidOf(p.getPersonId());
        f.personNames.put(k, (p.getFirstName() + " " + p.getLastName()).trim());
        if (SyncId.unpackUnid(k, SyncType.CRED_HOLDER) < 0)
        {
          f.persons.add(p);
          foreignPersonKeys.add(k);
        }
      }
    }
    finally { pc.close(); }
    Set<UUID> foreignRightKeys = new HashSet<>();
    OrionCursor rc = s.scan(BAccessRight.ORION_TYPE);
    try
    {
      while (rc.next())
      {
        BAccessRight ar = (BAccessRight) rc.get();
        UUID k = uuidOf(ar.getAccessRightId());
        f.rightNames.put(k, ar.getAccessRightName());
        boolean ours = SyncId.unpackUnid(k, SyncType.ACCESS_RIGHT_ELEMENT) >= 0
            || SyncId.unpackUnid(k, SyncType.PERSONAL_ACCESS) >= 0
            || SyncId.unpackUnid(k, SyncType.PRIV_ANCHOR) >= 0;
        if (!ours)
        {
          f.rights.add(ar);
          foreignRightKeys.add(k);
        }
      }
    }
    finally { rc.close(); }
    // grants touching a foreign person or right are archived
    OrionCursor jc = s.scan(BPersonAccJoin.ORION_TYPE);
    try
    {
      while (jc.next())
      {
        BPersonAccJoin j = (BPersonAccJoin) jc.get();
        if (foreignPersonKeys.contains(uuidOf(refUuid(j.getPerson())))
            || foreignRightKeys.contains(uuidOf(refUuid(j.getAccessRight()))))
          f.grants.add(j);
      }
    }
    finally { jc.close(); }
    OrionCursor fc = s.scan(BWiegandFormat.ORION_TYPE);
    try
    {
      while (fc.next())
      {
        BWiegandFormat wf = (BWiegandFormat) fc.get();
        if (!formatRecordIsOurs(wf)) f.formats.add(wf);
      }
    }
    finally { fc.close(); }
    return f;
  }

  /** Write the foreign records to the archive sink, unless an identical archive is already held.
   *  Throws when the archive cannot be written. */
  private void archive(ForeignRecords f, List<StrikeCut> strikeCuts)
  {
    PurgeArchive a = new PurgeArchive();
    for (BPerson p : f.persons)
      a.persons().add(str(p.getPersonId()), p.getFirstName(), p.getMiddleInitial(), p.getLastName(),
          p.getEmployeeId(), p.getDepartment(), pinOf(p));
    for (BBadge b : f.badges)
      a.badges().add(b.getBadgeId(), b.getCredential(), b.getFacilityCode(), b.getBDescription(),
          String.valueOf(b.getStatus()), str(refUuid(b.getOwner())), str(refUuid(b.getWiegandFormat())),
          time(b.getIssueDate()), time(b.getExpirationDate()));
    for (BAccessRight ar : f.rights)
      a.rights().add(str(ar.getAccessRightId()), ar.getAccessRightName(), ar.getAcDescription(),
          str(refUuid(ar.getSchedule())));
    for (BPersonAccJoin j : f.grants)
    {
      UUID person = uuidOf(refUuid(j.getPerson()));
      UUID right = uuidOf(refUuid(j.getAccessRight()));
      a.grants().add(person.toString(), f.personNames.get(person), right.toString(), f.rightNames.get(right),
          time(j.getStartDate()), time(j.getEndDate()));
    }
    for (BWiegandFormat wf : f.formats)
      a.formats().add(str(wf.getWiegandFormatId()), wf.getWiegandFormatName(), String.valueOf(wf.getBitLength()),
          String.valueOf(wf.getCredentialStart()), String.valueOf(wf.getCredentialLength()),
          String.valueOf(wf.getFacilityStart()), String.valueOf(wf.getFacilityLength()),
          String.valueOf(wf.getParityBits()), wf.getFormat(), wf.getParity(), wf.getFacilityCode());
    for (StrikeCut c : strikeCuts)
      for (BLink l : c.links)
        a.strikeLinks().add(String.valueOf(c.strike.getSlotPath()), l.getName(), String.valueOf(l.getSourceOrd()),
            l.getSourceSlotName(), l.getTargetSlotName());

    PurgeArchive.Sink sink = archiveSink();
    String fingerprint = a.fingerprint();
    if (sink.holds(fingerprint))
    {
      log.message("purgeForeignAccessRecords: the records about to be removed are already archived ("
          + fingerprint + "); not writing another");
      return;
    }
    String stamp = utcStamp();
    try
    {
      String where = sink.write(PurgeArchive.fileName(stamp, fingerprint), a.toZip(archiveSummary(a, stamp)));
      log.message("purgeForeignAccessRecords: archived the records about to be removed to " + where);
    }
    catch (Exception e)
    {
      log.error("purgeForeignAccessRecords: could NOT archive the foreign records -- purge ABORTED, nothing deleted (retried on the next connect): "
          + e, e);
      throw new IllegalStateException("foreign-record archive failed; purge aborted", e);
    }
  }

  /**
   * The person's keypad PIN in plaintext for the archive, read back through a throwaway AES
   * transport key. Empty when there is no PIN; a bracketed note when it cannot be recovered.
   */
  static String pinOf(BPerson p)
  {
    BPassword pw = p.getPinNumber();
    if (pw == null) return "";
    String type = "unknown encoding";
    try
    {
      BAbstractPasswordEncoder enc = pw.getPasswordEncoder();
      if (enc == null || enc instanceof BNullPasswordEncoder) return "";
      type = pw.getEncodingType();
      if (!enc.isReversible()) return "[not recoverable: stored one-way as " + type + "]";
      KeyGenerator kg = KeyGenerator.getInstance("AES");
      kg.init(128);
      AesSysKeyEncoder transport = new AesSysKeyEncoder(kg.generateKey());
      String sealed = p.encryptPinNumber(transport);
      if (sealed == null || sealed.isEmpty())
      {
        log.warning("purge archive: entsec could not decrypt a keypad PIN stored as " + type
            + " (see the entsec log); archived without it");
        return "[not readable: " + type + "]";
      }
      return transport.decrypt(sealed);
    }
    catch (Exception e)
    {
      log.warning("purge archive: could not read a keypad PIN stored as " + type + " (" + e
          + "); archived without it");
      return "[not readable: " + type + ", " + e.getClass().getSimpleName() + "]";
    }
  }

  /** Self-check that a stored PIN can be read back by {@link #pinOf}. */
  public static boolean checkPinReadBack()
  {
    String probe = "0421";
    try
    {
      BPerson p = new BPerson();
      p.setPinNumber(BPassword.make(probe));
      String got = pinOf(p);
      if (probe.equals(got))
      {
        log.message("keypad PIN read-back check: ok (stored as " + p.getPinNumber().getEncodingType() + ")");
        return true;
      }
      log.warning("keypad PIN read-back check FAILED: "
          + (got.startsWith("[") ? got : "read back a different value")
          + "; purge archives will not contain readable PINs");
    }
    catch (Throwable t)
    {
      log.warning("keypad PIN read-back check FAILED: " + t + "; purge archives will not contain readable PINs");
    }
    return false;
  }

  private static String archiveSummary(PurgeArchive a, String stamp)
  {
    String station = Sys.getStation() == null ? "unknown" : Sys.getStation().getStationName();
    return "Z9/Open foreign access-record archive\r\nStation: " + station + "\r\nWritten (UTC): " + stamp
        + "\r\n\r\nThese Enterprise Security records were not created by Z9/Flex. The Z9/Open module deleted them right after\r\nwriting this archive, because Z9/Flex is the only source of access control on this station. Each file lists\r\nthe records exactly as they were before deletion. grants.csv is who had which access right; strike-links.csv\r\nis the schedule/threat links removed from door strikes. persons.csv includes keypad PINs in plaintext\r\n(a PIN the station stored one-way cannot be recovered and is marked in brackets). Store this file securely.\r\nAll-digit PINs, card numbers, badge IDs and employee IDs start with ' so a spreadsheet keeps leading zeros; remove it when importing.\r\n\r\nRows:\r\n"
        + a.counts().replace("\n", "\r\n");
  }

  /** The constructor's sink, else the shared station-file sink (created on first use). */
  private PurgeArchive.Sink archiveSink()
  {
    if (archiveSink != null) return archiveSink;
    synchronized (OrionAccessStore.class)
    {
      if (stationArchiveSink == null) stationArchiveSink = new StationFilePurgeArchiveSink();
      return stationArchiveSink;
    }
  }

  private static String utcStamp()
  {
    SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date());
  }

  private static String str(BUuid id)
  {
    return id != null && !BUuid.NULL.equals(id) ? id.toString() : "";
  }

  private static String time(BAbsTime t)
  {
    return t != null && !t.isNull() ? Instant.ofEpochMilli(t.getMillis()).toString() : "";
  }

  /** Strike slots whose incoming links are schedule/threat inputs. */
  static final String[] STRIKE_SCHEDULE_SLOTS = { "unlockSchedule", "overrideSchedule", "threatLevelGroup",
      "scheduleLockdownThreatLevel" };

  /** Foreign links to remove from one strike. */
  private static final class StrikeCut
  {
    final BAccessStrike strike;
    final List<BLink> links = new ArrayList<>();

    StrikeCut(BAccessStrike strike)
    {
      this.strike = strike;
    }
  }

  /** Links into a strike's schedule/threat slots that this module did not create. */
  private List<StrikeCut> findForeignStrikeLinks()
  {
    List<StrikeCut> out = new ArrayList<>();
    for (BAccessStrike strike : allStrikes())
    {
      StrikeCut cut = new StrikeCut(strike);
      BLink[] links = strike.getChildren(BLink.class);
      for (int i = 0; i < links.length; i++)
      {
        if (isStrikeScheduleSlot(links[i].getTargetSlotName()) && !isOurStrikeLink(links[i].getName()))
          cut.links.add(links[i]);
      }
      if (!cut.links.isEmpty()) out.add(cut);
    }
    return out;
  }

  private int cutForeignStrikeLinks(List<StrikeCut> cuts)
  {
    int removed = 0;
    for (StrikeCut c : cuts)
    {
      Set<String> targets = new LinkedHashSet<>();
      for (BLink l : c.links)
      {
        log.message("purgeForeignAccessRecords: removing foreign link '" + l.getName() + "' ("
            + l.getSourceOrd() + "." + l.getSourceSlotName() + " -> strike." + l.getTargetSlotName()
            + ") on strike " + c.strike.getSlotPath());
        c.strike.remove(l.getPropertyInParent());
        targets.add(l.getTargetSlotName());
        removed++;
      }
      settleStrikeInputs(c.strike, targets);
    }
    return removed;
  }

  private static boolean isStrikeScheduleSlot(String slotName)
  {
    for (int i = 0; i < STRIKE_SCHEDULE_SLOTS.length; i++)
    {
      if (STRIKE_SCHEDULE_SLOTS[i].equals(slotName)) return true;
    }
    return false;
  }

  private static boolean isOurStrikeLink(String linkName)
  {
    return linkName != null && (linkName.startsWith(UNLOCK_LINK_PREFIX) || linkName.equals(THREAT_GROUP_LINK_NAME));
  }

  /** After cutting links, set each affected strike input to what our own links would give, or to
   *  its unsourced value. */
  private void settleStrikeInputs(BAccessStrike strike, Set<String> cut)
  {
    if (cut.contains("unlockSchedule"))
    {
      BLink ours = ourLinkInto(strike, "unlockSchedule");
      BComponent src = ours == null ? null : ours.getSourceComponent();
      if (src instanceof BBooleanSchedule)
      {
        BStatusBoolean out = ((BBooleanSchedule) src).getOut();
        strike.setUnlockSchedule(new BStatusBoolean(out.getValue(), out.getStatus()));
      }
      else
      {
        strike.setUnlockSchedule(new BStatusBoolean(false, BStatus.nullStatus));
        if (ours == null) strike.setScheduleOperation(BUnlockScheduleEnum.normal);
      }
    }
    if (cut.contains("overrideSchedule"))
      strike.setOverrideSchedule(new BStatusBoolean(false, BStatus.nullStatus));
    if (cut.contains("threatLevelGroup"))
    {
      BLink ours = ourLinkInto(strike, "threatLevelGroup");
      BComponent src = ours == null ? null : ours.getSourceComponent();
      strike.setThreatLevelGroup(src instanceof BThreatLevelGroup ? ((BThreatLevelGroup) src).getActiveOrdinal() : -1);
    }
    if (cut.contains("scheduleLockdownThreatLevel"))
    {
      boolean wired = ourLinkInto(strike, "threatLevelGroup") != null;
      strike.setScheduleLockdownThreatLevel(wired ? ThreatMode.LOCKDOWN.level() : -1);
    }
  }

  private static BLink ourLinkInto(BAccessStrike strike, String slotName)
  {
    BLink[] links = strike.getChildren(BLink.class);
    for (int i = 0; i < links.length; i++)
    {
      if (slotName.equals(links[i].getTargetSlotName()) && isOurStrikeLink(links[i].getName())) return links[i];
    }
    return null;
  }

  // -------------------------------------------------------------------------
  // grants
  // -------------------------------------------------------------------------

  @Override
  public void addGrant(UUID personKey, UUID rightKey)
  {
    ensureRightPlaceholder(rightKey);
    OrionSession s = open();
    try
    {
      BPersonAccJoin j = new BPersonAccJoin();
      j.setPerson(personRef(personKey));
      j.setAccessRight(rightRef(rightKey));
      try
      {
        s.persist(j);
      }
      catch (OrionException e)
      {
        // an existing grant reports "Keys cannot be modified"
        if (e.getMessage() == null || !e.getMessage().contains("Keys cannot be modified")) throw e;
      }
    }
    finally { close(s); }
  }

  @Override
  public void removeGrant(UUID personKey, UUID rightKey)
  {
    OrionSession s = open();
    try
    {
      BPersonAccJoin j = new BPersonAccJoin();
      j.setPerson(personRef(personKey));
      j.setAccessRight(rightRef(rightKey));
      s.delete(j);
    }
    finally { close(s); }
  }

  /** Create an empty right for the key when none exists, so a grant can reference it. */
  private void ensureRightPlaceholder(UUID rightKey)
  {
    OrionSession s = open();
    try
    {
      if (s.read(BAccessRight.ORION_TYPE, key(rightKey)) != null) return;
      BAccessRight ar = new BAccessRight();
      ar.setAccessRightId(key(rightKey));
      ar.setAcDescription("");
      persistWithFreeName(s, ar, rightKey, "z9flex placeholder", rightTag(rightKey));
    }
    finally { close(s); }
  }

  @Override
  public int assignedThreatLevel(UUID personKey, UUID rightKey)
  {
    OrionSession s = open();
    try
    {
      OrionCursor c = s.select(BPersonAccJoin.ORION_TYPE, new PropertyValue(BPersonAccJoin.person, personRef(personKey)));
      try
      {
        while (c.next())
        {
          BPersonAccJoin j = (BPersonAccJoin) c.get();
          if (uuidOf(refUuid(j.getAccessRight())).equals(rightKey)) return ordinalOf(j.getAssignedThreatLevel());
        }
      }
      finally { c.close(); }
      return -1;
    }
    finally { close(s); }
  }

  @Override
  public List<UUID> rightsGrantedToPerson(UUID personKey)
  {
    BRef person = personRef(personKey);
    OrionSession s = open();
    try
    {
      List<UUID> out = new ArrayList<>();
      OrionCursor c = s.select(BPersonAccJoin.ORION_TYPE, new PropertyValue(BPersonAccJoin.person, person));
      try
      {
        while (c.next()) out.add(uuidOf(refUuid(((BPersonAccJoin) c.get()).getAccessRight())));
      }
      finally { c.close(); }
      return out;
    }
    finally { close(s); }
  }

  @Override
  public List<UUID> personsGrantedRight(UUID rightKey)
  {
    BRef right = rightRef(rightKey);
    OrionSession s = open();
    try
    {
      List<UUID> out = new ArrayList<>();
      OrionCursor c = s.select(BPersonAccJoin.ORION_TYPE, new PropertyValue(BPersonAccJoin.accessRight, right));
      try
      {
        while (c.next()) out.add(uuidOf(refUuid(((BPersonAccJoin) c.get()).getPerson())));
      }
      finally { c.close(); }
      return out;
    }
    finally { close(s); }
  }

  @Override
  public int privOfRight(UUID rightKey)
  {
    OrionSession s = open();
    try
    {
      BAccessRight ar = (BAccessRight) s.read(BAccessRight.ORION_TYPE, key(rightKey));
      return ar == null ? -1 : privFromMarker(ar.getAcDescription());
    }
    finally { close(s); }
  }

  // -------------------------------------------------------------------------
  // privilege anchor rights
  // -------------------------------------------------------------------------

  @Override
  public UUID anchorKey(int privUnid)
  {
    return SyncId.synthetic(SyncType.PRIV_ANCHOR, privUnid);
  }

  @Override
  public boolean anchorExists(int privUnid)
  {
    OrionSession s = open();
    try { return s.read(BAccessRight.ORION_TYPE, key(anchorKey(privUnid))) != null; }
    finally { close(s); }
  }

  @Override
  public void ensureAnchorRight(int privUnid)
  {
    OrionSession s = open();
    try
    {
      UUID ak = anchorKey(privUnid);
      if (s.read(BAccessRight.ORION_TYPE, key(ak)) != null) return;
      BAccessRight ar = new BAccessRight();
      ar.setAccessRightId(key(ak));
      ar.setAcDescription(PRIV_MARKER_PREFIX + privUnid);
      persistWithFreeName(s, ar, ak, "z9flex anchor " + privUnid, "");
    }
    finally { close(s); }
  }

  @Override
  public void deleteAnchorRight(int privUnid)
  {
    OrionSession s = open();
    try
    {
      BAccessRight ar = (BAccessRight) s.read(BAccessRight.ORION_TYPE, key(anchorKey(privUnid)));
      if (ar != null) s.delete(ar);
    }
    finally { close(s); }
  }

  @Override
  public List<UUID> personsGrantedAnchor(int privUnid)
  {
    return personsGrantedRight(anchorKey(privUnid));
  }

  // -------------------------------------------------------------------------
  // schedules  (BBooleanSchedule + BScheduleRec)
  // -------------------------------------------------------------------------

  @Override
  public boolean scheduleExists(UUID schedKey)
  {
    OrionSession s = open();
    try { return s.read(BScheduleRec.ORION_TYPE, key(schedKey)) != null; }
    finally { close(s); }
  }

  @Override
  public void putSchedule(UUID schedKey, String name, List<ScheduleDef.WeeklyInterval> intervals,
                          boolean closesOnHolidays)
  {
    BBooleanSchedule sched = resolveOrCreateSchedule(schedKey, name);
    clearWeeklyEvents(sched);
    if (intervals != null)
    {
      for (ScheduleDef.WeeklyInterval iv : intervals) addWeeklyInterval(sched, iv);
    }
    if (closesOnHolidays) rebuildHolidaySpecialEvent(sched);
    else if (sched.getSpecialEvents().get(HOLIDAY_EVENT) != null) sched.getSpecialEvents().remove(HOLIDAY_EVENT);
    persistScheduleRec(sched);
  }

  @Override
  public void putDenyAllSchedulePlaceholder(UUID schedKey)
  {
    if (scheduleExists(schedKey)) return;
    BBooleanSchedule sched = resolveOrCreateSchedule(schedKey, "z9flex placeholder");
    clearWeeklyEvents(sched);
    persistScheduleRec(sched);
  }

  /** Key of the always-active schedule used by rights given no schedule. */
  static final UUID ALWAYS_SCHEDULE_KEY =
      UUID.nameUUIDFromBytes("z9flex-always-active-schedule".getBytes(StandardCharsets.UTF_8));
  static final String HOLIDAY_CALENDAR = "z9flexHolidays";
  static final String HOLIDAY_EVENT = "z9flexHolidays";
  static final String UNLOCK_LINK_PREFIX = "z9flexUnlock_";

  private UUID ensureAlwaysActiveSchedule()
  {
    if (scheduleExists(ALWAYS_SCHEDULE_KEY)) return ALWAYS_SCHEDULE_KEY;
    BBooleanSchedule sched = resolveOrCreateSchedule(ALWAYS_SCHEDULE_KEY, "z9flex always");
    clearWeeklyEvents(sched);
    sched.setDefaultOutput(new BStatusBoolean(true));
    persistScheduleRec(sched);
    return ALWAYS_SCHEDULE_KEY;
  }

  /** The live schedule mapped to the key, or a new one (default false, mapped ext) added to the
   *  schedule container. */
  private BBooleanSchedule resolveOrCreateSchedule(UUID schedKey, String name)
  {
    OrionSession s = open();
    try
    {
      BScheduleRec rec = (BScheduleRec) s.read(BScheduleRec.ORION_TYPE, key(schedKey));
      if (rec != null)
      {
        BBooleanSchedule live = resolveBog(rec);
        if (live != null)
        {
          setScheduleDisplayName(live, name);
          return live;
        }
      }
    }
    finally { close(s); }
    BBooleanSchedule sched = new BBooleanSchedule();
    sched.setDefaultOutput(new BStatusBoolean(false));
    sched.setAlwaysEffective(true);
    BMappedScheduleExt ext = new BMappedScheduleExt();
    ext.setUuid(key(schedKey));
    sched.add("entsec_MappedScheduleExt", ext, 1);
    scheduleContainer().add(slotName(schedKey), sched, 0);
    setScheduleDisplayName(sched, name);
    return sched;
  }

  private static void setScheduleDisplayName(BBooleanSchedule sched, String name)
  {
    if (name == null || name.length() == 0) return;
    if (!(sched.getParent() instanceof BComponent)) return;
    ((BComponent) sched.getParent()).setDisplayName(sched.getPropertyInParent(), BFormat.make(name), null);
  }

  /** The live schedule component of a schedule record, or null. */
  private static BBooleanSchedule resolveBog(BScheduleRec rec)
  {
    try
    {
      BOrd ord = rec.getMappedOrd();
      if (ord == null || ord.equals(BOrd.DEFAULT)) return null;
      OrdTarget t = ord.resolve(Sys.getStation(), null);
      BObject o = (t == null) ? null : t.get();
      return (o instanceof BBooleanSchedule) ? (BBooleanSchedule) o : null;
    }
    catch (Exception e) { return null; }
  }

  private static void persistScheduleRec(BBooleanSchedule sched)
  {
    BMappedScheduleExt ext = (BMappedScheduleExt) sched.get("entsec_MappedScheduleExt");
    if (ext != null) ext.getMappingService().mappedPersist(sched);
  }

  private static void clearWeeklyEvents(BBooleanSchedule sched)
  {
    for (int d = 0; d < 7; d++)
    {
      BDaySchedule day = sched.get(BWeekday.make(d));
      BComponent[] kids = day.getChildren(BComponent.class);
      for (int i = 0; i < kids.length; i++) day.remove(kids[i].getPropertyInParent());
    }
  }

  private static void addWeeklyInterval(BBooleanSchedule sched, ScheduleDef.WeeklyInterval iv)
  {
    BTime start = timeOfDay(iv.getStartSecondOfDay());
    BTime finish = timeOfDay(iv.getEndSecondOfDay());
    for (int d = 0; d < 7; d++)
    {
      if (iv.appliesTo(weekdayBit(d))) sched.get(BWeekday.make(d)).add(start, finish, new BStatusBoolean(true));
    }
  }

  @Override
  public void deleteSchedule(UUID schedKey)
  {
    OrionSession s = open();
    try
    {
      BScheduleRec rec = (BScheduleRec) s.read(BScheduleRec.ORION_TYPE, key(schedKey));
      if (rec == null) return;
      BBooleanSchedule live = resolveBog(rec);
      s.delete(rec);
      if (live != null && live.getParent() != null)
        ((BComponent) live.getParent()).remove(live.getPropertyInParent());
    }
    finally { close(s); }
  }

  @Override
  public void deleteOurSchedules()
  {
    List<UUID> ours = ourScheduleKeys();
    for (UUID k : ours) deleteSchedule(k);
    if (!ours.isEmpty())
      log.message("resync: swept " + ours.size() + " synced schedule(s); operator records left intact");
  }

  /** Keys of schedule records carrying a SCHED sync key. */
  private static List<UUID> ourScheduleKeys()
  {
    List<UUID> ours = new ArrayList<>();
    OrionSession s = open();
    try
    {
      OrionCursor c = s.scan(BScheduleRec.ORION_TYPE);
      try
      {
        while (c.next())
        {
          BScheduleRec rec = (BScheduleRec) c.get();
          if (SyncId.unpackUnid(uuidOf(rec.getUuid()), SyncType.SCHED) >= 0) ours.add(uuidOf(rec.getUuid()));
        }
      }
      finally { c.close(); }
    }
    finally { close(s); }
    return ours;
  }

  /** The schedule folder on the access control service, created when missing. */
  private static BComponent scheduleContainer()
  {
    BAccessControlService acs = acs();
    BValue value = acs.get(SCHED_CONTAINER);
    if (value instanceof BComponent) return (BComponent) value;
    BComponent folder = new BComponent();
    acs.add(SCHED_CONTAINER, folder);
    return folder;
  }

  /** Slot name {@code z9sched_<unid>}, or {@code z9sched_x<hex>} for a key without a SCHED unid. */
  private static String slotName(UUID schedKey)
  {
    int unid = SyncId.unpackUnid(schedKey, SyncType.SCHED);
    if (unid >= 0) return "z9sched_" + unid;
    return "z9sched_x" + Long.toHexString(schedKey.getMostSignificantBits())
        + Long.toHexString(schedKey.getLeastSignificantBits());
  }

  // -------------------------------------------------------------------------
  // holidays - dates in our holiday calendar, copied into every synced schedule
  // that closes on holidays as a special event
  // -------------------------------------------------------------------------

  @Override
  public void upsertHoliday(int holUnid, int year, int month, int day, int numDays, boolean repeat,
                            int numYearsRepeat)
  {
    BCalendarSchedule cal = holidayCalendar();
    removeHolidayEntries(cal, holUnid);
    GregorianCalendar g = new GregorianCalendar(year, month - 1, day);
    int span = numDays > 0 ? numDays : 1;
    int years = repeat && numYearsRepeat > 0 ? numYearsRepeat : 1;
    for (int i = 0; i < span * years; i++)
    {
      if (i > 0 && i % span == 0) g = new GregorianCalendar(year + i / span, month - 1, day);
      BDateSchedule d = new BDateSchedule();
      d.setMonth(g.get(Calendar.MONTH));
      d.setDay(g.get(Calendar.DAY_OF_MONTH));
      // a holiday repeating with no count of years has no year
      if (!repeat || numYearsRepeat > 0) d.setYear(g.get(Calendar.YEAR));
      cal.add("hol_" + holUnid + "_" + i, d);
      g.add(Calendar.DAY_OF_MONTH, 1);
    }
    reapplyHolidaysToAllSchedules();
  }

  @Override
  public void deleteHoliday(int holUnid)
  {
    removeHolidayEntries(holidayCalendar(), holUnid);
    reapplyHolidaysToAllSchedules();
  }

  @Override
  public void deleteAllHolidays()
  {
    BCalendarSchedule cal = holidayCalendar();
    BDateSchedule[] dates = cal.getChildren(BDateSchedule.class);
    for (int i = 0; i < dates.length; i++) cal.remove(dates[i].getPropertyInParent());
    if (dates.length > 0) log.message("resync: swept " + dates.length + " holiday date(s)");
    reapplyHolidaysToAllSchedules();
  }

  private static BCalendarSchedule holidayCalendar()
  {
    BComponent container = scheduleContainer();
    BValue value = container.get(HOLIDAY_CALENDAR);
    if (value instanceof BCalendarSchedule) return (BCalendarSchedule) value;
    BCalendarSchedule cal = new BCalendarSchedule();
    container.add(HOLIDAY_CALENDAR, cal);
    return cal;
  }

  private static void removeHolidayEntries(BCalendarSchedule cal, int holUnid)
  {
    String prefix = "hol_" + holUnid + "_";
    BDateSchedule[] dates = cal.getChildren(BDateSchedule.class);
    for (int i = 0; i < dates.length; i++)
    {
      String n = dates[i].getName();
      if (n != null && n.startsWith(prefix)) cal.remove(dates[i].getPropertyInParent());
    }
  }

  private void reapplyHolidaysToAllSchedules()
  {
    for (UUID schedKey : ourScheduleKeys())
    {
      BBooleanSchedule bog = resolveScheduleBog(schedKey);
      // only a schedule that closes on holidays carries the holiday event
      if (bog != null && bog.getSpecialEvents().get(HOLIDAY_EVENT) != null)
      {
        rebuildHolidaySpecialEvent(bog);
        persistScheduleRec(bog);
      }
    }
  }

  /** Replace the schedule's holiday special event with one covering the current holiday dates. */
  private static void rebuildHolidaySpecialEvent(BBooleanSchedule sched)
  {
    BCompositeSchedule events = sched.getSpecialEvents();
    BDailySchedule[] kids = sched.getSpecialEventsChildren();
    for (int i = 0; i < kids.length; i++)
    {
      if (HOLIDAY_EVENT.equals(kids[i].getName())) events.remove(kids[i].getPropertyInParent());
    }
    BDailySchedule daily = new BDailySchedule();
    daily.setDay(new BDaySchedule());
    BCalendarSchedule days = new BCalendarSchedule();
    copyHolidayDates(holidayCalendar(), days);
    daily.setDays(days);
    sched.addSpecialEvent(HOLIDAY_EVENT, daily);
  }

  private static void copyHolidayDates(BCalendarSchedule src, BCalendarSchedule dst)
  {
    BDateSchedule[] dates = src.getChildren(BDateSchedule.class);
    for (int i = 0; i < dates.length; i++)
    {
      BDateSchedule from = dates[i];
      BDateSchedule to = new BDateSchedule();
      to.setMonth(from.getMonth());
      to.setDay(from.getDay());
      if (from.getYear() > 0) to.setYear(from.getYear());
      dst.add("d" + i, to);
    }
  }

  // -------------------------------------------------------------------------
  // scheduled unlock - a link from a schedule's out into the strike's unlockSchedule
  // -------------------------------------------------------------------------

  @Override
  public void putScheduledUnlock(UUID scheduledUnlockKey, String doorNiagaraId, UUID schedKey,
                                 boolean firstCardUnlock)
  {
    BAccessStrike strike = resolveStrike(doorNiagaraId);
    if (strike == null)
      throw new IllegalStateException("no strike for door '" + doorNiagaraId + "' - cannot schedule unlock");
    removeUnlockLinks(strike);
    BBooleanSchedule bog = schedKey == null ? null : resolveScheduleBog(schedKey);
    if (bog == null)
    {
      releaseUnlockSchedule(strike);
      String why = schedKey == null ? "no schedule was given"
          : "schedule unid=" + SyncId.unpackUnid(schedKey, SyncType.SCHED) + " is not on this station";
      log.warning("door '" + doorNiagaraId + "' scheduled unlock (policy " + policyUnidOf(scheduledUnlockKey)
          + ") NOT linked: " + why + " -- strike " + strike.getSlotPath() + " left on card access");
      return;
    }
    strike.setScheduleOperation(firstCardUnlock ? BUnlockScheduleEnum.unlockOnFirstValidation
        : BUnlockScheduleEnum.normal);
    BOrd sourceOrd = bog.getHandleOrd();
    if (sourceOrd == null) sourceOrd = bog.getSlotPathOrd();
    BLink link = new BLink(sourceOrd, "out", "unlockSchedule", true);
    String linkName = UNLOCK_LINK_PREFIX + policyUnidOf(scheduledUnlockKey);
    strike.add(linkName, link);
    // seed the input with the schedule's current value
    BStatusBoolean out = bog.getOut();
    strike.setUnlockSchedule(new BStatusBoolean(out.getValue(), out.getStatus()));
    log.message("door '" + doorNiagaraId + "' scheduled " + (firstCardUnlock ? "first-card unlock" : "unlock")
        + " linked: schedule " + bog.getSlotPath() + " (" + sourceOrd + ").out -> strike.unlockSchedule as '"
        + linkName + "' on strike " + strike.getSlotPath() + "; schedule currently "
        + (out.getValue() ? "ON (unlocked)" : "OFF"));
    log.message("door '" + doorNiagaraId + "' strike state after linking: " + describeStrike(strike));
    String blocked = scheduledUnlockBlockedBy(strike);
    if (blocked != null)
      log.warning("door '" + doorNiagaraId + "' scheduled unlock will NOT open the door: " + blocked);
  }

  /** One-line description of a strike's output, schedule inputs and schedule links. */
  public static String describeStrike(BAccessStrike strike)
  {
    try
    {
      BPriorityLevel level = strike.getActiveLevel();
      StringBuilder sb = new StringBuilder();
      sb.append("out=").append(strike.getOut() != null && strike.getOut().getValue() ? "UNLOCKED" : "locked");
      sb.append(" activeLevel=").append(level == null ? BPriorityLevel.fallback.getOrdinal() : level.getOrdinal());
      sb.append(" unlockSchedule=").append(statusBoolean(strike.getUnlockSchedule()));
      sb.append(" overrideSchedule=").append(statusBoolean(strike.getOverrideSchedule()));
      sb.append(" scheduled=").append(strike.getScheduled());
      sb.append(" scheduleOperation=").append(strike.getScheduleOperation());
      sb.append(" threatLevelGroup=").append(strike.getThreatLevelGroup());
      sb.append(" scheduleLockdownThreatLevel=").append(strike.getScheduleLockdownThreatLevel());
      BLink[] links = strike.getChildren(BLink.class);
      sb.append(" scheduleLinks=[");
      boolean first = true;
      for (int i = 0; i < links.length; i++)
      {
        if (!isStrikeScheduleSlot(links[i].getTargetSlotName())) continue;
        if (!first) sb.append(", ");
        sb.append(links[i].getName()).append(": ").append(links[i].getSourceOrd()).append('.')
            .append(links[i].getSourceSlotName()).append(" -> ").append(links[i].getTargetSlotName());
        first = false;
      }
      return sb.append(']').toString();
    }
    catch (Throwable t)
    {
      return "unreadable (" + t + ")";
    }
  }

  /** Why an ON unlock schedule would not open the door, or null when nothing blocks it. */
  public static String scheduledUnlockBlockedBy(BAccessStrike strike)
  {
    try
    {
      BStatusBoolean us = strike.getUnlockSchedule();
      if (us == null || !us.getValue()) return null;
      BStatusBoolean ov = strike.getOverrideSchedule();
      if (ov != null && !ov.getStatus().isNull() && !ov.getValue())
        return "overrideSchedule is set (false, not null), which suppresses the unlock schedule -- a Z9/Flex door-mode command that asserts access control leaves it set; a reset-to-default door command clears it";
      int tl = strike.getThreatLevelGroup();
      int lockAt = strike.getScheduleLockdownThreatLevel();
      if (tl >= 0 && lockAt >= 0 && tl >= lockAt)
        return "threat level " + tl + " is at or above the lockdown level " + lockAt
            + ", which holds the strike locked";
      if (strike.getScheduled()) return null;
      return "the strike reports scheduled=false although unlockSchedule is ON";
    }
    catch (Throwable t)
    {
      return null;
    }
  }

  private static String statusBoolean(BStatusBoolean v)
  {
    if (v == null) return "null";
    return v.getValue() + (v.getStatus().isNull() ? "{null}" : "");
  }

  static List<String> strikeStates()
  {
    List<String> out = new ArrayList<>();
    for (BAccessStrike strike : allStrikes()) out.add(strike.getSlotPath() + ": " + describeStrike(strike));
    return out;
  }

  @Override
  public List<UUID> scheduledUnlockKeysForDoor(String doorNiagaraId)
  {
    List<UUID> out = new ArrayList<>();
    BAccessStrike strike = resolveStrike(doorNiagaraId);
    if (strike == null) return out;
    BLink[] links = strike.getChildren(BLink.class);
    for (int i = 0; i < links.length; i++)
    {
      String n = links[i].getName();
      if (n != null && n.startsWith(UNLOCK_LINK_PREFIX))
      {
        int policyUnid = parseIntSafe(n.substring(UNLOCK_LINK_PREFIX.length()));
        if (policyUnid >= 0) out.add(SyncId.synthetic(SyncType.SCHEDULED_UNLOCK, policyUnid));
      }
    }
    return out;
  }

  @Override
  public void deleteScheduledUnlock(UUID scheduledUnlockKey)
  {
    String linkName = UNLOCK_LINK_PREFIX + policyUnidOf(scheduledUnlockKey);
    for (BAccessStrike strike : allStrikes())
    {
      BValue existing = strike.get(linkName);
      if (existing == null) continue;
      strike.remove(linkName);
      if (!hasUnlockLink(strike)) releaseUnlockSchedule(strike);
    }
  }

  /** Return the strike to card access: normal operation, unlockSchedule unsourced. */
  private static void releaseUnlockSchedule(BAccessStrike strike)
  {
    strike.setScheduleOperation(BUnlockScheduleEnum.normal);
    strike.setUnlockSchedule(new BStatusBoolean(false, BStatus.nullStatus));
  }

  /** Release strikes whose unlockSchedule holds a value with no link feeding it. */
  @Override
  public int releaseOrphanedUnlockSchedules()
  {
    int released = 0;
    for (BAccessStrike strike : allStrikes())
    {
      BStatusBoolean us = strike.getUnlockSchedule();
      if ((us.getStatus().isNull() && !us.getValue()) || linkInto(strike, "unlockSchedule") != null) continue;
      log.message("strike " + strike.getSlotPath() + ": unlockSchedule held "
          + strike.getUnlockSchedule().getValue()
          + " with no link feeding it -- released to unsourced (door follows card access)");
      releaseUnlockSchedule(strike);
      released++;
    }
    return released;
  }

  private static BLink linkInto(BAccessStrike strike, String slotName)
  {
    BLink[] links = strike.getChildren(BLink.class);
    for (int i = 0; i < links.length; i++)
    {
      if (slotName.equals(links[i].getTargetSlotName())) return links[i];
    }
    return null;
  }

  private static boolean hasUnlockLink(BAccessStrike strike)
  {
    BLink[] links = strike.getChildren(BLink.class);
    for (int i = 0; i < links.length; i++)
    {
      if (links[i].getName() != null && links[i].getName().startsWith(UNLOCK_LINK_PREFIX)) return true;
    }
    return false;
  }

  @Override
  public void deleteOurScheduledUnlocks()
  {
    int cleared = 0;
    for (BAccessStrike strike : allStrikes())
    {
      if (removeUnlockLinks(strike))
      {
        releaseUnlockSchedule(strike);
        cleared++;
      }
    }
    if (cleared > 0) log.message("resync: cleared scheduled-unlock on " + cleared + " strike(s)");
  }

  /** Remove all our unlock links from the strike; true if any were removed. */
  private static boolean removeUnlockLinks(BAccessStrike strike)
  {
    boolean any = false;
    BLink[] links = strike.getChildren(BLink.class);
    for (int i = 0; i < links.length; i++)
    {
      String n = links[i].getName();
      if (n != null && n.startsWith(UNLOCK_LINK_PREFIX))
      {
        strike.remove(links[i].getPropertyInParent());
        any = true;
      }
    }
    return any;
  }

  // -------------------------------------------------------------------------
  // helpers
  // -------------------------------------------------------------------------

  /** Strike of the door with this id ({@code stationName/assignment} of one of its readers), or null. */
  private static BAccessStrike resolveStrike(String doorNiagaraId)
  {
    if (doorNiagaraId == null) return null;
    OrionSession s = open();
    try
    {
      OrionCursor c = s.scan(BAccReaderRec.ORION_TYPE);
      try
      {
        while (c.next())
        {
          BAccReaderRec r = (BAccReaderRec) c.get();
          if (r.getAssignment() == null || r.getAssignment().length() == 0) continue;
          if (!doorNiagaraId.equals(r.getStationName() + "/" + r.getAssignment())) continue;
          BAccessStrike strike = strikeOf(r);
          if (strike != null) return strike;
        }
      }
      finally { c.close(); }
    }
    finally { close(s); }
    return null;
  }

  /** Every distinct strike reachable from a reader record. */
  private static List<BAccessStrike> allStrikes()
  {
    List<BAccessStrike> out = new ArrayList<>();
    OrionSession s = open();
    try
    {
      OrionCursor c = s.scan(BAccReaderRec.ORION_TYPE);
      try
      {
        while (c.next())
        {
          BAccessStrike strike = strikeOf((BAccReaderRec) c.get());
          if (strike != null && !containsIdentity(out, strike)) out.add(strike);
        }
      }
      finally { c.close(); }
    }
    finally { close(s); }
    return out;
  }

  private static BAccessStrike strikeOf(BAccReaderRec r)
  {
    try
    {
      BOrd ord = r.getMappedOrd();
      if (ord == null || ord.equals(BOrd.DEFAULT)) return null;
      OrdTarget t = ord.resolve(Sys.getStation(), null);
      BObject o = (t == null) ? null : t.get();
      if (!(o instanceof BAccessReader)) return null;
      BComplex parent = ((BAccessReader) o).getParent();
      return (parent instanceof BAccessDoor) ? ((BAccessDoor) parent).getStrike() : null;
    }
    catch (Exception e) { return null; }
  }

  private static BBooleanSchedule resolveScheduleBog(UUID schedKey)
  {
    OrionSession s = open();
    try
    {
      BScheduleRec rec = (BScheduleRec) s.read(BScheduleRec.ORION_TYPE, key(schedKey));
      return rec == null ? null : resolveBog(rec);
    }
    finally { close(s); }
  }

  private static boolean containsIdentity(List<BAccessStrike> list, BAccessStrike strike)
  {
    for (int i = 0; i < list.size(); i++)
    {
      if (list.get(i) == strike) return true;
    }
    return false;
  }

  private static int policyUnidOf(UUID scheduledUnlockKey)
  {
    return SyncId.unpackUnid(scheduledUnlockKey, SyncType.SCHEDULED_UNLOCK);
  }

  private static int parseIntSafe(String s)
  {
    try { return Integer.parseInt(s.trim()); }
    catch (NumberFormatException e) { return -1; }
  }

  /** Privilege unid from a {@code z9flex:priv=} description, or -1. */
  private static int privFromMarker(String acDescription)
  {
    if (acDescription == null || !acDescription.startsWith(PRIV_MARKER_PREFIX)) return -1;
    try { return Integer.parseInt(acDescription.substring(PRIV_MARKER_PREFIX.length()).trim()); }
    catch (NumberFormatException e) { return -1; }
  }

  /** The {@link BUuid} id of a reference, or {@link BUuid#NULL}. */
  private static BUuid refUuid(BRef ref)
  {
    if (ref == null) return BUuid.NULL;
    BSimple id = ref.getId();
    return (id instanceof BUuid) ? (BUuid) id : BUuid.NULL;
  }

  private static BTime timeOfDay(int secondOfDay)
  {
    return BTime.make(secondOfDay / 3600, secondOfDay % 3600 / 60, secondOfDay % 60);
  }

  /** Day bit for a weekday ordinal 0..6. */
  private static int weekdayBit(int weekdayOrdinal)
  {
    switch (weekdayOrdinal)
    {
      case 0:  return 1;
      case 1:  return 2;
      case 2:  return 4;
      case 3:  return 8;
      case 4:  return 16;
      case 5:  return 32;
      default: return 64;
    }
  }

  private static String trim(String s, int max)
  {
    if (s == null) return "";
    return s.length() <= max ? s : s.substring(0, max);
  }
}
