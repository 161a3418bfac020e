/*
 * Logs a read-only dump of the access-control records reachable through one Orion session, then
 * checks that the references between them resolve. logAll looks up the AccessControlService, opens
 * a single session and passes it through dump once per schema, then lists door strike states, then
 * calls validateTranslation on the same session. validateTranslation builds UUID key sets with
 * collectKeys, tests every join and reference against them, and finishes with
 * traceGrantReachability, which chains badge owners through grants and reader joins to reader
 * names. All UUIDs on both sides of each comparison go through OrionAccessStore.uuidOf. Every
 * stage catches and logs its own failures, and the session is closed in a finally block after all
 * stages have run.
 */
package z9.open.niagara.access;

import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionSession;
import com.tridium.orion.OrionType;
import com.tridiumx.entsec.access.BAccessControlService;
import com.tridiumx.entsec.access.orion.BAccFloorJoin;
import com.tridiumx.entsec.access.orion.BAccFloorRec;
import com.tridiumx.entsec.access.orion.BAccReaderJoin;
import com.tridiumx.entsec.access.orion.BAccReaderRec;
import com.tridiumx.entsec.access.orion.BAccessRight;
import com.tridiumx.entsec.access.orion.BAccessZoneRec;
import com.tridiumx.entsec.access.orion.BBadge;
import com.tridiumx.entsec.access.orion.BPerson;
import com.tridiumx.entsec.access.orion.BPersonAccJoin;
import com.tridiumx.entsec.access.orion.BPersonInfo;
import com.tridiumx.entsec.access.orion.BWiegandFormat;
import com.tridiumx.entsec.orionTools.BScheduleRec;
import com.tridiumx.entsec.orionTools.BTenant;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.baja.log.Log;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.util.BUuid;

/**
 * Data discovery probe. Opens the Niagara access-control databases via Orion and
 * dumps every entity with every slot.
 *
 * READ-ONLY: only createSession/scan/next/get. It writes nothing, drops no
 * table, and does NOT flush(). Logs to the {@code z9open.probe} logger.
 * No-ops without AccessControlService, and a schema whose scan fails is logged
 * and counted 0 rows, never thrown.
 */
public final class NiagaraDataProbe
{
  /**
   * No instances are made; every member is static and is reached through logAll.
   */
  private NiagaraDataProbe() {}

  /**
   * Every line this class produces, including warnings and errors, goes to this one logger.
   */
  private static final Log log = Log.getLog("z9open.probe");

  /**
   * Entry point: returns after one warning when the service is absent; otherwise it runs the
   * schema dumps, the strike listing and the validation in that order on one session.
   */
  @SuppressWarnings("unchecked")
  public static void logAll()
  {
    // A missing service is handled on the next line, so nothing below runs without one.
    BAccessControlService acs = (BAccessControlService) Sys.getService(BAccessControlService.TYPE);
    if( acs == null )
    {
      log.warning("Niagara data probe: AccessControlService not found -- is Enterprise Security installed on this station? Nothing logged.");
      return;
    }

    // This one session serves every scan in this method and in the validation, and it is closed
    // only in the finally block below.
    OrionSession s = acs.createSession(null);   // READ PATH only -- no flush() anywhere
    try
    {
      log.message("==== Niagara access-control data dump (read-only) ====");

      // Each formatter casts the row to its own schema class; a failed cast or getter is caught
      // per row inside dump and logged as a row format error, so the remaining rows still print.
      dump(s, BPerson.ORION_TYPE,   "person", r -> {
        BPerson p = (BPerson) r;
        return "id=" + uuid(p.getPersonId()) + " last=" + p.getLastName() + " first=" + p.getFirstName() + " employeeId=" + p.getEmployeeId();
      });

      dump(s, BPersonInfo.ORION_TYPE, "personInfo", r -> {
        BPersonInfo i = (BPersonInfo) r;
        // The value printed under the label externalSystemID is whatever getInfo3 returns.
        return "person=" + ref(i.getPerson()) + " externalSystemID=" + i.getInfo3();
      });

      dump(s, BBadge.ORION_TYPE,    "badge", r -> {
        BBadge b = (BBadge) r;
        return "badgeId=" + b.getBadgeId() + " credential=" + b.getCredential()
            + " facility=" + b.getFacilityCode() + " status=" + b.getStatus()
            + " owner=" + ref(b.getOwner()) + " wiegand=" + ref(b.getWiegandFormat());
      });

      dump(s, BAccessRight.ORION_TYPE, "accessRight", r -> {
        BAccessRight a = (BAccessRight) r;
        return "id=" + uuid(a.getAccessRightId()) + " name=" + a.getAccessRightName() + " schedule=" + ref(a.getSchedule());
      });

      dump(s, BPersonAccJoin.ORION_TYPE, "personAccJoin", r -> {
        BPersonAccJoin j = (BPersonAccJoin) r;
        return "person=" + ref(j.getPerson()) + " accessRight=" + ref(j.getAccessRight());
      });

      dump(s, BAccReaderJoin.ORION_TYPE, "readerJoin", r -> {
        BAccReaderJoin j = (BAccReaderJoin) r;
        return "accessRight=" + ref(j.getAccessRight()) + " reader=" + ref(j.getReader());
      });

      dump(s, BAccFloorJoin.ORION_TYPE, "floorJoin", r -> {
        BAccFloorJoin j = (BAccFloorJoin) r;
        return "accessRight=" + ref(j.getAccessRight()) + " floor=" + ref(j.getFloor());
      });

      // Extra schemas; a failing scan logs an error and counts 0, never throws.
      dump(s, BWiegandFormat.ORION_TYPE, "wiegandFormat", r -> {
        BWiegandFormat w = (BWiegandFormat) r;
        return "id=" + uuid(w.getWiegandFormatId()) + " name=" + w.getWiegandFormatName() + " bits=" + w.getBitLength();
      });
      dump(s, BScheduleRec.ORION_TYPE, "schedule", r -> {
        BScheduleRec sc = (BScheduleRec) r;
        return "uuid=" + uuid(sc.getUuid()) + " name=" + sc.getScheduleName() + " station=" + sc.getStationName();
      });
      dump(s, BTenant.ORION_TYPE, "tenant", r -> {
        BTenant t = (BTenant) r;
        return "id=" + uuid(t.getTenantId()) + " name=" + t.getTenantName();
      });
      dump(s, BAccReaderRec.ORION_TYPE, "reader", r -> {
        BAccReaderRec rr = (BAccReaderRec) r;
        return "uuid=" + uuid(rr.getUuid()) + " name=" + rr.getReaderName() + " door=" + rr.getAssignment()
            + " station=" + rr.getStationName();
      });
      dump(s, BAccessZoneRec.ORION_TYPE, "zone", r -> {
        BAccessZoneRec z = (BAccessZoneRec) r;
        return "uuid=" + uuid(z.getUuid()) + " name=" + z.getZoneName()
            + " station=" + z.getStationName();
      });
      dump(s, BAccFloorRec.ORION_TYPE, "floor", r -> {
        BAccFloorRec f = (BAccFloorRec) r;
        return "uuid=" + uuid(f.getUuid()) + " name=" + f.getFloorName() + " elevator=" + f.getElevatorName()
            + " station=" + f.getStationName();
      });

      // Door strike state is read explicitly and isolated from the dump.
      try
      {
        // Strike states come from OrionAccessStore rather than from this session, and catching
        // Throwable keeps any failure there from stopping the validation that follows.
        java.util.List<String> strikes = OrionAccessStore.strikeStates();
        log.message("strike: " + strikes.size() + " door strike(s)");
        for( String line : strikes ) log.message("  strike " + line);
      }
      catch( Throwable t )
      {
        log.warning("strike: state unreadable -- " + t);
      }

      log.message("==== Niagara data dump complete ====");
      // The validation scans several schemas a second time on the same session, so each of those
      // tables is read twice per run.
      validateTranslation(s);   // read-only invariant checks
    }
    finally
    {
      // A failure while closing is discarded, so logAll itself never throws from cleanup.
      try { s.close(); } catch( Exception ignore ) {}
    }
  }

  /** Open a cursor over one schema, log each row via fmt + its full slot dump.
   *  READ-ONLY: only scan/next/get. Returns the row count. */
  private static int dump(OrionSession s, OrionType type, String label, Fmt fmt)
  {
    // The count only grows after a row is fetched, so a scan that fails after three rows still
    // logs "count=3" rather than zero.
    int n = 0;
    OrionCursor c = null;
    try
    {
      // If the scan itself throws, control goes to the catch with n still 0 and c still null.
      c = s.scan(type);
      while( c.next() )
      {
        BObject rec = (BObject) c.get();
        // A formatting failure only replaces the summary line; the slot dump and the count below
        // still run for that row.
        try { log.message(label + ": " + fmt.line(rec)); }
        catch( Exception rowErr ) { log.warning(label + ": <row format error: " + rowErr + ">"); }
        log.message("  " + label + " slots: " + allSlots(rec));   // full slot dump = discovery
        n++;
      }
    }
    catch( Exception e )
    {
      // the probe must never abort the station
      log.error("Niagara data probe: scan " + label + " failed", e);
    }
    finally
    {
      // The null check covers the case where scan threw before a cursor was assigned.
      if( c != null ) try { c.close(); } catch( Exception ignore ) {}
    }
    log.message(label + " count=" + n);
    return n;
  }

  private static String uuid(BUuid u)
  {
    // Null becomes "-"; if encoding throws, the object's own string form is used instead.
    if( u == null ) return "-";
    try { return u.encodeToString(); } catch( Exception e ) { return String.valueOf(u); }
  }

  private static String ref(com.tridium.orion.BRef r)
  {
    // Unbound or null references print as "-", and bound ones print their id.
    return (r != null && r.isBound()) ? String.valueOf(r.getId()) : "-";
  }

  /** Full slot dump of any BObject: complex -> name=value pairs; anything else -> toString.
   *  Wrapped per-slot so an unreadable slot logs an error instead of aborting the dump. */
  private static String allSlots(BObject rec)
  {
    // Non-complex objects have no property list, so their string form is returned whole.
    if( !(rec instanceof BComplex) ) return String.valueOf(rec);
    BComplex c = (BComplex) rec;
    StringBuilder sb = new StringBuilder();
    for( Property p : c.getPropertiesArray() )
    {
      sb.append(p.getName()).append('=');
      try
      {
        BValue v = c.get(p);
        // A null slot value prints as the word null rather than as an empty string.
        String str = (v == null) ? "null" : String.valueOf(v);
        // Long values are cut so one slot cannot flood the log: a 250-character value becomes its
        // first 200 characters followed by "...(250 chars)".
        if( str.length() > 200 ) str = str.substring(0, 200) + "...(" + str.length() + " chars)";
        sb.append(str);
      }
      catch( Exception e ) { sb.append("<err:").append(e).append('>'); }
      // Two spaces separate the pairs, and the trim below removes the trailing pair after the last
      // one.
      sb.append("  ");
    }
    return sb.toString().trim();
  }

  // ---- TRANSLATION ASSURANCE ----------------------------------------------------
  //
  // READ-ONLY checks that every reader maps to a door, and that badge owners,
  // access-right schedule refs and grant/join refs resolve to Niagara entities.
  // Also counts z9flex-synced versus native badges and access rights.
  // Warnings only, never mutates, never throws out.
  @SuppressWarnings("unchecked")
  private static void validateTranslation(OrionSession s)
  {
    // Any exception that escapes the individual checks lands in the outer catch, which logs an
    // error, so the caller's dump is never aborted.
    try
    {
      log.message("==== translation assurance (read + write invariants) ====");
      // This counts failing checks, not failing rows: three orphan readers plus two orphan badges
      // give warn=2. There are five checks, so it ends between 0 and 5.
      int warn = 0;

      // --- key sets the invariants check against ---------------------------
      Set<UUID> persons = collectKeys(s, BPerson.ORION_TYPE,      r -> ((BPerson) r).getPersonId());
      // collectKeys returns an empty or partial set on failure, so a failed person scan makes
      // every badge owner and every grant below count as unresolved.
      Set<UUID> rights  = collectKeys(s, BAccessRight.ORION_TYPE, r -> ((BAccessRight) r).getAccessRightId());
      Set<UUID> scheds  = collectKeys(s, BScheduleRec.ORION_TYPE, r -> ((BScheduleRec) r).getUuid());
      Set<UUID> readers = collectKeys(s, BAccReaderRec.ORION_TYPE, r -> ((BAccReaderRec) r).getUuid());

      // --- readers -> doors ---------------------------------------------------
      Map<String, java.util.List<String>> doors = new java.util.TreeMap<String, java.util.List<String>>();
      // Readers with a null or empty assignment count as orphans and are left out of the door map.
      int orphanReaders = 0, totalReaders = 0;
      OrionCursor rc = null;
      try
      {
        rc = s.scan(BAccReaderRec.ORION_TYPE);
        while( rc.next() )
        {
          BAccReaderRec r = (BAccReaderRec) rc.get();
          totalReaders++;
          String a = r.getAssignment();
          if( a == null || a.length() == 0 ) { orphanReaders++; continue; }   // dropped from Flex upload
          // A door key is the station name plus the assignment, so two readers on one station with
          // the same assignment are listed under a single door, and the TreeMap prints doors in
          // sorted key order.
          String door = r.getStationName() + "/" + a;
          if( !doors.containsKey(door) ) doors.put(door, new java.util.ArrayList<String>());
          doors.get(door).add(r.getReaderName());
        }
      }
      finally { if( rc != null ) try { rc.close(); } catch( Exception ignore ) {} }

      log.message("[read/doors] " + totalReaders + " reader(s) -> " + doors.size()
          + " door(s) uploaded to Flex:");
      for( Map.Entry<String, java.util.List<String>> e : doors.entrySet() )
        log.message("  OK door '" + e.getKey() + "' <- readers " + e.getValue());
      // With no doors and no orphans, neither the warning nor the OK line is printed.
      if( orphanReaders > 0 ) { warn++;
        log.warning("  WARN " + orphanReaders + " reader(s) with no assignment -> silently dropped from the Flex upload"); }
      else if( !doors.isEmpty() )
        log.message("  OK every reader maps to a door (no orphans)");

      // --- badges: every owner resolves to a Niagara person -------------------
      int badges = 0, badgeOurs = 0, badgeOrphan = 0;
      OrionCursor bc = null;
      try
      {
        bc = s.scan(BBadge.ORION_TYPE);
        while( bc.next() )
        {
          BBadge b = (BBadge) bc.get();
          badges++;
          UUID owner = refKey(b.getOwner());
          // A badge with no owner counts as an orphan, just like one whose owner is absent from
          // the person set.
          if( owner == null || !persons.contains(owner) ) badgeOrphan++;
          String d = b.getBDescription();
          // A badge counts as z9flex-synced only when its description starts with this prefix;
          // every other badge counts as native.
          if( d != null && d.startsWith("z9flex:cred=") ) badgeOurs++;
        }
      }
      finally { if( bc != null ) try { bc.close(); } catch( Exception ignore ) {} }
      log.message("[write/badges] " + badges + " badge(s): " + badgeOurs + " z9flex-synced, "
          + (badges - badgeOurs) + " native");
      if( badgeOrphan > 0 ) { warn++;
        log.warning("  WARN " + badgeOrphan + " badge(s) whose owner does NOT resolve to a person (credential unattributable)"); }
      else if( badges > 0 )
        log.message("  OK every badge owner resolves to a person");

      // --- access rights: every schedule ref resolves -------------------------
      int rs = 0, rOurs = 0, rBadSched = 0;
      OrionCursor ac = null;
      try
      {
        ac = s.scan(BAccessRight.ORION_TYPE);
        while( ac.next() )
        {
          BAccessRight ar = (BAccessRight) ac.get();
          rs++;
          String d = ar.getAcDescription();
          if( d != null && d.startsWith("z9flex:priv=") ) rOurs++;
          UUID sk = refKey(ar.getSchedule());
          // An unbound schedule reference gives a null key and is not counted as bad; only a bound
          // key that is missing from the schedule set is.
          if( sk != null && !scheds.contains(sk) ) rBadSched++;
        }
      }
      finally { if( ac != null ) try { ac.close(); } catch( Exception ignore ) {} }
      log.message("[write/rights] " + rs + " access right(s): " + rOurs + " z9flex-synced, "
          + (rs - rOurs) + " native");
      if( rBadSched > 0 ) { warn++;
        log.warning("  WARN " + rBadSched + " access right(s) with a schedule ref that does NOT resolve"); }
      else if( rs > 0 )
        log.message("  OK every access-right schedule ref resolves");

      // --- Grants: person->right and right->reader joins reference real ends ----
      int paj = 0, pajBad = 0;
      OrionCursor pc = null;
      try
      {
        pc = s.scan(BPersonAccJoin.ORION_TYPE);
        while( pc.next() )
        {
          BPersonAccJoin j = (BPersonAccJoin) pc.get();
          paj++;
          // An unbound end gives a null key, and a HashSet holds no null here because collectKeys
          // skips nulls, so any unbound person or right counts the grant as bad.
          if( !persons.contains(refKey(j.getPerson())) || !rights.contains(refKey(j.getAccessRight())) )
            pajBad++;
        }
      }
      finally { if( pc != null ) try { pc.close(); } catch( Exception ignore ) {} }
      // The OK line is logged even when there are no grants at all, reporting 0.
      if( pajBad > 0 ) { warn++;
        log.warning("[write/grants] WARN " + pajBad + " of " + paj + " person->right grant(s) reference a missing person or right"); }
      else log.message("[write/grants] OK " + paj + " person->right grant(s); all refs resolve");

      int arj = 0, arjBad = 0;
      OrionCursor jc = null;
      try
      {
        jc = s.scan(BAccReaderJoin.ORION_TYPE);
        while( jc.next() )
        {
          BAccReaderJoin j = (BAccReaderJoin) jc.get();
          arj++;
          if( !rights.contains(refKey(j.getAccessRight())) || !readers.contains(refKey(j.getReader())) )
            arjBad++;
        }
      }
      finally { if( jc != null ) try { jc.close(); } catch( Exception ignore ) {} }
      if( arjBad > 0 ) { warn++;
        log.warning("[write/reader-joins] WARN " + arjBad + " of " + arj + " right->reader join(s) reference a missing right or reader"); }
      else log.message("[write/reader-joins] OK " + arj + " right->reader join(s); all refs resolve");

      // Per-badge trace of the badge->door chain.
      traceGrantReachability(s);

      log.message("==== translation assurance complete: " + warn + " warning(s) ====");
    }
    catch( Exception e )
    {
      log.error("translation assurance failed", e);   // never abort the station
    }
  }

  /** End-to-end trace: for each z9flex-synced badge, where do its grants lead?
   *  Walks owner -> person->right grants -> right->reader joins -> reader name.
   *  READ-ONLY. */
  private static void traceGrantReachability(OrionSession s)
  {
    try
    {
      // Joins with an unbound end are skipped here, even though the grant check above counted them
      // as bad.
      Map<UUID, Set<UUID>> personToRights = new HashMap<UUID, Set<UUID>>();
      // These cursors have no null guard, so a failed scan falls to the outer catch and stops the
      // whole trace with a single warning.
      OrionCursor pc = s.scan(BPersonAccJoin.ORION_TYPE);
      try
      {
        while( pc.next() )
        {
          BPersonAccJoin j = (BPersonAccJoin) pc.get();
          UUID p = refKey(j.getPerson());
          UUID r = refKey(j.getAccessRight());
          if( p == null || r == null ) continue;
          if( !personToRights.containsKey(p) ) personToRights.put(p, new HashSet<UUID>());
          personToRights.get(p).add(r);
        }
      }
      finally { pc.close(); }

      Map<UUID, Set<UUID>> rightToReaders = new HashMap<UUID, Set<UUID>>();
      OrionCursor jc = s.scan(BAccReaderJoin.ORION_TYPE);
      try
      {
        while( jc.next() )
        {
          BAccReaderJoin j = (BAccReaderJoin) jc.get();
          UUID r = refKey(j.getAccessRight());
          UUID rd = refKey(j.getReader());
          if( r == null || rd == null ) continue;
          if( !rightToReaders.containsKey(r) ) rightToReaders.put(r, new HashSet<UUID>());
          rightToReaders.get(r).add(rd);
        }
      }
      finally { jc.close(); }

      Map<UUID, String> readerName = new HashMap<UUID, String>();
      OrionCursor rc = s.scan(BAccReaderRec.ORION_TYPE);
      try
      {
        while( rc.next() )
        {
          BAccReaderRec r = (BAccReaderRec) rc.get();
          // Unlike the door map, readers with an empty assignment are kept here, so their label
          // shows the station, a slash with an empty or null assignment, and the reader name.
          UUID u = OrionAccessStore.uuidOf(r.getUuid());
          if( u != null )
            readerName.put(u, r.getStationName() + "/" + r.getAssignment() + " [" + r.getReaderName() + "]");
        }
      }
      finally { rc.close(); }

      log.message("[trace/reachability] per-badge readers reachable via owner->grant->right->reader:");
      OrionCursor bc = s.scan(BBadge.ORION_TYPE);
      try
      {
        while( bc.next() )
        {
          BBadge b = (BBadge) bc.get();
          String d = b.getBDescription();
          // Only z9flex-synced badges are traced; native badges are skipped silently.
          if( d == null || !d.startsWith("z9flex:cred=") ) continue;
          UUID owner = refKey(b.getOwner());
          // With no owner, or an owner with no grants, the badge is still logged, showing grants=0
          // and an empty reader set.
          Set<UUID> rights = (owner == null) ? null : personToRights.get(owner);
          Set<String> reach = new TreeSet<String>();
          int rightsCount = (rights == null) ? 0 : rights.size();
          if( rights != null )
            for( UUID r : rights )
            {
              Set<UUID> rds = rightToReaders.get(r);
              if( rds != null )
                for( UUID rd : rds )
                  reach.add(readerName.containsKey(rd) ? readerName.get(rd) : "<unknown reader " + rd + ">");
            }
          log.message("  badge cred='" + b.getCredential() + "' badgeId=" + b.getBadgeId()
              + " owner=" + owner + " grants=" + rightsCount + " -> readers " + reach);
        }
      }
      finally { bc.close(); }
    }
    catch( Exception e )
    {
      log.warning("[trace/reachability] failed: " + e);
    }
  }

  /** Collect a UUID key from every row of a schema (uuidOf-normalized). */
  private static Set<UUID> collectKeys(OrionSession s, OrionType type, KeyOf k)
  {
    // Null keys are skipped. A failure partway through the scan is logged, and the keys gathered
    // up to that point are still returned.
    Set<UUID> out = new HashSet<UUID>();
    OrionCursor c = null;
    try
    {
      c = s.scan(type);
      while( c.next() )
      {
        BUuid u = k.key((BObject) c.get());
        if( u != null ) out.add(OrionAccessStore.uuidOf(u));
      }
    }
    catch( Exception e )
    {
      log.warning("assurance: collecting " + type + " keys failed: " + e);
    }
    finally { if( c != null ) try { c.close(); } catch( Exception ignore ) {} }
    return out;
  }

  /** UUID key out of a BRef, or null when the ref is unbound or not a BUuid. */
  private static UUID refKey(com.tridium.orion.BRef r)
  {
    // Returns null both for an unbound reference and for an id that is not a BUuid, and callers
    // treat either case as unresolved.
    if( r == null || !r.isBound() ) return null;
    javax.baja.sys.BSimple id = r.getId();
    return (id instanceof BUuid) ? OrionAccessStore.uuidOf((BUuid) id) : null;
  }

  /** Key extractor over any Orion schema row. */
  private interface KeyOf { BUuid key(BObject rec); }

  /** Tiny row-formatter so each schema reads its own named fields. */
  private interface Fmt { String line(BObject rec); }
}
