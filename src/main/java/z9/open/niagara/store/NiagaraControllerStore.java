/*
 * Turns one DB_CHANGE message into writes on a NiagaraWriter and a local format store, all inside
 * one begin/end apply window. apply wraps applyBody, which walks the message in a fixed order.
 * Format definitions come first, ahead of the cards that are resolved against them through
 * cardFormats. Schedules, holidays, holders, cards and access rights follow, and per-door data
 * comes last. Within each kind a delete-all runs first, then explicit deletes, then upserts, so a
 * change that clears and refills a kind keeps the refill. The bound door resolver is state shared
 * by personal access, access rights and device handling, and every one of them skips records whose
 * door it cannot resolve.
 */
package z9.open.niagara.store;

import com.google.protobuf.ByteString;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import z9.open.niagara.access.AccessRightDef;
import z9.open.niagara.access.CardDef;
import z9.open.niagara.access.CredHolderDef;
import z9.open.niagara.access.HolidayDef;
import z9.open.niagara.access.NiagaraWriter;
import z9.open.niagara.access.PersonalAccessDef;
import z9.open.niagara.access.ScheduleDef;
import z9.open.niagara.access.ScheduledUnlockDef;
import z9.open.niagara.access.WiegandFormatDef;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProtoData;
import z9.spcore.proto.SpCoreProtoElements;
import z9.spcore.proto.SpCoreProtoEnums;

/**
 * {@link ControllerStore} that lowers each pushed z9 entity into Niagara points via
 * {@link NiagaraWriter}. Per DB_CHANGE it:
 * <ul>
 *   <li>applies the format-defs (card templates / data layout / data format) to
 *       {@link Z9LocalStore};</li>
 *   <li>lowers schedules / holidays / holders / cards through the writer; </li>
 *   <li>lowers the priv (door-access rights) via {@code priv.ext.door_access_priv} into
 *       access rights, mapping each element's door unid to the imported door's Niagara id
 *       through the bound {@link DoorResolver} and carrying the right's schedule; and</li>
 *   <li>applies each known door's scheduled unlocks and door-config attributes.</li>
 * </ul>
 * For each kind, a set delete-all removes the whole kind first, then the explicit deletes
 * and upserts follow. The whole download runs inside one
 * {@code beginApply}/{@code endApply} pair.
 */
public final class NiagaraControllerStore implements ControllerStore {

  private static final Logger log = LoggerFactory.getLogger(NiagaraControllerStore.class);

  /**
   * Receives every point write; each apply call brackets its writes between this writer's
   * beginApply and endApply.
   */
  private final NiagaraWriter writer;
  /**
   * Holds cred templates, data layouts and data formats across DB_CHANGE calls. It is built over
   * the writer's format sink and handed to cardFormats, so both work from the same stored
   * definitions.
   */
  private final Z9LocalStore formatStore;
  /** Resolves card templates to Wiegand formats and fits generic cards to formats. */
  private final CardFormatResolver cardFormats;
  /** Resolves a synced device's z9 unid to the imported door's Niagara identifier.
   *  Default no-match until one is bound. */
  private DoorResolver doorResolver = new DoorResolver() {
    // Every caller treats null as "not a door this station knows". Until bindDoorResolver runs,
    // all personal rights, access-right elements and DEV entries are therefore skipped.
    @Override public String niagaraIdForUnid(int deviceUnid) { return null; }
  };

  /**
   * The format store and card resolver are built once here, so format definitions persist between
   * DB_CHANGE calls until a delete or delete-all removes them.
   */
  public NiagaraControllerStore(NiagaraWriter writer) {
    this.writer = writer;
    this.formatStore = new Z9LocalStore(writer.formatStoreSink());
    this.cardFormats = new CardFormatResolver(formatStore);
  }

  /** Wire the imported-door lookup; a null resolver is ignored. */
  @Override
  public void bindDoorResolver(DoorResolver resolver) {
    // Ignoring null keeps the field non-null, so the lookups in applyBody and the helpers never
    // need to null-check the resolver itself.
    if (resolver != null) this.doorResolver = resolver;
  }

  @Override
  public void apply(SpCoreProto.DbChange dbChange) throws Exception {
    // beginApply runs before the try, so if it throws, endApply is not called for that window.
    writer.beginApply();
    try {
      applyBody(dbChange);
    } finally {
      // Always close the apply window, even when the download throws.
      writer.endApply();
    }
  }

  /**
   * The order of the blocks matters. Each kind goes clear, then delete, then put, so a unid that
   * is deleted and re-sent in the same change ends up present.
   */
  private void applyBody(SpCoreProto.DbChange dbChange) throws Exception {
    // --- Format-defs -> raw store. ---
    if (dbChange.getCredTemplateDeleteAll()) formatStore.clearCredTemplates();
    // Deletes are applied by unid after the optional clear, so deleting a unid the store does not
    // hold is just another call to the store.
    for (int u : dbChange.getCredTemplateDeleteList()) formatStore.deleteCredTemplate(u);
    for (SpCoreProtoData.CredTemplate t : dbChange.getCredTemplateList()) formatStore.putCredTemplate(t);

    if (dbChange.getDataLayoutDeleteAll()) formatStore.clearDataLayouts();
    for (int u : dbChange.getDataLayoutDeleteList()) formatStore.deleteDataLayout(u);
    for (SpCoreProtoData.DataLayout l : dbChange.getDataLayoutList()) formatStore.putDataLayout(l);

    if (dbChange.getDataFormatDeleteAll()) formatStore.clearDataFormats();
    for (int u : dbChange.getDataFormatDeleteList()) formatStore.deleteDataFormat(u);
    for (SpCoreProtoData.DataFormat f : dbChange.getDataFormatList()) formatStore.putDataFormat(f);

    // --- Points: replace-then-upsert per kind. ---
    if (dbChange.getSchedDeleteAll()) writer.deleteAllSchedules();
    // Schedules are written before holders, cards and privs, which refer to schedule unids through
    // their restrictions.
    for (int unid : dbChange.getSchedDeleteList()) writer.deleteSchedule(unid);
    for (SpCoreProtoData.Sched s : dbChange.getSchedList()) writer.upsertSchedule(toScheduleDef(s));

    if (dbChange.getHolDeleteAll()) writer.deleteAllHolidays();
    for (int unid : dbChange.getHolDeleteList()) writer.deleteHoliday(unid);
    for (SpCoreProtoData.Hol h : dbChange.getHolList()) writer.upsertHoliday(toHolidayDef(h));

    // A priv delete-all sweeps anchors and personal rights, so it runs before the holders refill them.
    if (dbChange.getPrivDeleteAll()) writer.deleteAllAccessRights();
    if (dbChange.getCredHolderDeleteAll()) writer.deleteAllHolders();
    for (int unid : dbChange.getCredHolderDeleteList()) writer.deleteHolder(unid);
    // Both binding lists are built from the same privBindings list: boundPrivUnids takes entries
    // with a priv unid, and personalAccess takes entries with a devAsDoorAccessPriv unid.
    for (SpCoreProtoData.CredHolder ch : dbChange.getCredHolderList()) {
      // A holder's door bindings come in two forms: bound priv unids, and
      // devAsDoorAccessPriv bindings materialized as personal access rights.
      writer.upsertHolder(toHolderDef(ch), boundPrivUnids(ch), personalAccess(ch));
    }

    if (dbChange.getCredDeleteAll()) writer.deleteAllCards();
    for (int unid : dbChange.getCredDeleteList()) writer.deleteCard(unid);
    for (SpCoreProtoData.Cred c : dbChange.getCredList()) {
      // The warning is only a log line; the cred is still converted and written below.
      if (c.getPrivBindingsCount() > 0) {
        // Card-level priv bindings are ignored; access is bound on the holder.
        log.warn("cred unid={} carries {} priv binding(s); z9 binds on the holder -- ignoring card-level bindings",
            c.getUnid(), c.getPrivBindingsCount());
      }
      // A generic card yields one record per fitting format; any other card yields one.
      // No records means no badge, so any existing card for the unid is deleted.
      List<CardDef> cardDefs = toCardDefs(c);
      // Deleting when no record is produced means a cred whose number was removed, or that no
      // longer fits a format, loses any earlier badge for that unid instead of keeping a stale
      // one.
      if (cardDefs.isEmpty()) writer.deleteCard(c.getUnid());
      else for (CardDef cd : cardDefs) writer.upsertCard(cd);
    }

    // --- Door access: priv.ext.door_access_priv -> access rights per single-door element,
    // keyed off the z9 priv unid. Privs without a door-access extension are skipped.
    // Priv deletes are keyed by the priv unid, the same key upsertPrivRights uses below.
    for (int unid : dbChange.getPrivDeleteList()) writer.deletePriv(unid);
    // Counts only rights actually produced, after skipped elements, for the summary log.
    int rights = 0;
    for (SpCoreProtoData.Priv p : dbChange.getPrivList()) {
      // A priv without the door-access extension is neither upserted nor deleted here, so rights
      // written earlier under that unid are left as they are.
      if (!p.hasExtDoorAccessPriv()) continue;
      List<AccessRightDef> elements = toAccessRightDefs(p);
      // Replace this priv's rights wholesale.
      writer.upsertPrivRights(p.getUnid(), elements);
      rights += elements.size();
    }

    // --- Scheduled unlock + per-door attributes, driven by DEV for doors this station knows. ---
    if (dbChange.getDevDeleteAll()) {
      // Clear every scheduled unlock; the DEV list below re-anchors them.
      writer.deleteAllScheduledUnlocks();
    }
    // Nothing is written for a DEV delete; the loop only logs those that target a door the
    // resolver still knows.
    for (int unid : dbChange.getDevDeleteList()) {
      // A delete aimed at a door still on this station is only noted; its schedule stays.
      String name = doorResolver.niagaraIdForUnid(unid);
      if (name != null) {
        log.warn("ignoring Flex delete of door '{}' (unid {}): the door is still on this station, so its scheduled unlock stays; Flex should not be sending deletes for doors this station uploads", name, unid);
      }
    }
    int scheduledUnlocks = 0;
    for (SpCoreProtoData.Dev dev : dbChange.getDevList()) {
      String name = doorResolver.niagaraIdForUnid(dev.getUnid());
      if (name == null) continue;                     // not a door this station knows
      // Replaces this door's scheduled-unlock set wholesale; a DEV with no
      // scheduled-unlock policies clears the door's set to empty.
      List<ScheduledUnlockDef> unlocks = scheduledUnlocksOf(dev, name);
      // The door's resolved Niagara id, not the DEV unid, keys the scheduled-unlock set.
      writer.upsertDoorScheduledUnlocks(name, unlocks);
      scheduledUnlocks += unlocks.size();

      // Per-door attributes from the door config.
      if (dev.hasExtDoor() && dev.getExtDoor().hasDoorConfig()) {
        SpCoreProtoData.DoorConfig dc = dev.getExtDoor().getDoorConfig();
        writer.setDoorLockdownExempt(name, dc.getIgnoreParentEmergencyStaticStateLocked());
        writer.reconcileDoorEventHistory(name, dc.getDoorOpenClosedEvts(),
            dc.getDoorLockedUnlockedEvts());
      }
    }

    // Holder, card and schedule counts come from the message lists, not from records written. A
    // generic card fanned out to three formats counts once, and a cred that produced no badge
    // still counts.
    log.info("applied DB_CHANGE: {} holder(s), {} card(s), {} schedule(s), {} access right(s), {} scheduled-unlock(s)",
        dbChange.getCredHolderCount(), dbChange.getCredCount(), dbChange.getSchedCount(), rights, scheduledUnlocks);
  }

  /**
   * Extract a synced device's scheduled-unlock policies: every templated-policy that
   * carries {@code ext.scheduled_door_mode_policy} with both a door mode and a schedule.
   * The kind is classified from the door-mode name:
   * <ul>
   *   <li>{@code FIRST_CRED_UNLOCK...} -- first-card unlock.</li>
   *   <li>{@code STATIC_STATE_UNLOCKED} -- unlocked whenever the schedule is active.</li>
   * </ul>
   * Skipped (warn): any other mode, and policies missing the mode or schedule.
   */
  private List<ScheduledUnlockDef> scheduledUnlocksOf(SpCoreProtoData.Dev dev, String doorName) {
    // Policies are kept in templated-policy order. Each policy's unid becomes the key of its
    // ScheduledUnlockDef.
    List<ScheduledUnlockDef> out = new ArrayList<>();
    for (SpCoreProtoData.TemplatedPolicy tp : dev.getTemplatedPoliciesList()) {
      if (!tp.hasExtScheduledDoorModePolicy()) continue;
      SpCoreProtoData.ScheduledDoorModePolicy p = tp.getExtScheduledDoorModePolicy();
      // Both presence checks are used because a getter on an unset proto field would return a
      // default instead of failing.
      if (!p.hasDoorModeType() || !p.hasSchedUnid()) {
        log.warn("door '{}' scheduled-door-mode policy {} missing mode/schedule -- skipping", doorName, tp.getUnid());
        continue;
      }
      // Classification works on the enum constant's name. Any constant starting with the
      // FIRST_CRED_UNLOCK prefix counts as first-card; only the exact STATIC_STATE_UNLOCKED
      // constant counts as a plain unlock.
      String mode = p.getDoorModeType().name();
      boolean firstCard = mode.startsWith("DoorModeType_FIRST_CRED_UNLOCK");
      boolean plainUnlock = mode.equals("DoorModeType_STATIC_STATE_UNLOCKED");
      if (!firstCard && !plainUnlock) {
        log.warn("door '{}' scheduled door mode {} is not a scheduled unlock (threat-level lockdown / reader-config credential mode) -- not supported, skipping", doorName, mode);
        continue;
      }
      // Example: door "Lobby" with mode DoorModeType_STATIC_STATE_UNLOCKED gives firstCard false
      // and the name "Lobby -- scheduled unlock".
      String name = doorName + " -- scheduled " + (firstCard ? "first-card unlock" : "unlock");
      out.add(new ScheduledUnlockDef(tp.getUnid(), doorName, p.getSchedUnid(), firstCard, name));
    }
    return out;
  }

  /**
   * The two exemption flags are computed from the holder-level modifiers and from every priv
   * binding's modifiers.
   */
  private static CredHolderDef toHolderDef(SpCoreProtoData.CredHolder ch) {
    // Read the structured first/last fields; fall back to the single free-text `name`
    // only when both are empty.
    String first = ch.getFirst();
    // Example: first "", last "" and name "Visitor 7" give first "Visitor 7", with middle and last
    // passed as they are. If last is non-empty, name is ignored even when first is empty.
    if (first.isEmpty() && ch.getLast().isEmpty() && ch.hasName() && !ch.getName().isEmpty()) {
      first = ch.getName();
    }
    // An absent pin is passed as "", and an absent effective or expires time as 0L.
    return new CredHolderDef(
        ch.getUnid(), first, ch.getMiddle(), ch.getLast(),
        ch.hasPin() ? ch.getPin() : "",
        ch.getEnabled(),
        ch.hasEffective() ? ch.getEffective().getMillis() : 0L,
        ch.hasExpires() ? ch.getExpires().getMillis() : 0L,
        staticStateLockedExempt(ch),
        emergencyStaticStateLockedExempt(ch));
  }

  /** True iff ANY access-grant block on the holder -- the holder-level
   *  {@code doorAccessModifiers} or any per-priv-binding modifiers -- sets it. */
  private static boolean staticStateLockedExempt(SpCoreProtoData.CredHolder ch) {
    // The method returns on the first block that sets the flag, so later bindings are not examined
    // once one grants the exemption.
    if (ch.hasDoorAccessModifiers() && ch.getDoorAccessModifiers().getStaticStateLockedExempt()) return true;
    for (SpCoreProtoData.CredHolderPrivBinding b : ch.getPrivBindingsList()) {
      if (b.hasDoorAccessModifiers() && b.getDoorAccessModifiers().getStaticStateLockedExempt()) return true;
    }
    return false;
  }

  /** True iff ANY access-grant block on the holder sets {@code emergencyStaticStateLockedExempt};
   *  checks the same places as {@link #staticStateLockedExempt}. */
  private static boolean emergencyStaticStateLockedExempt(SpCoreProtoData.CredHolder ch) {
    if (ch.hasDoorAccessModifiers() && ch.getDoorAccessModifiers().getEmergencyStaticStateLockedExempt()) return true;
    for (SpCoreProtoData.CredHolderPrivBinding b : ch.getPrivBindingsList()) {
      if (b.hasDoorAccessModifiers() && b.getDoorAccessModifiers().getEmergencyStaticStateLockedExempt()) return true;
    }
    return false;
  }

  /** The holder's bound priv unids, in binding order with duplicates kept. */
  private static List<Integer> boundPrivUnids(SpCoreProtoData.CredHolder ch) {
    // Bindings without a priv unid, such as devAsDoorAccessPriv entries, are left out here and
    // handled by personalAccess.
    List<Integer> privs = new ArrayList<>();
    for (SpCoreProtoData.CredHolderPrivBinding b : ch.getPrivBindingsList()) {
      if (b.hasPrivUnid()) privs.add(b.getPrivUnid());
    }
    return privs;
  }

  /** The holder's {@code devAsDoorAccessPriv} bindings as personal access rights. The
   *  binding unid keys the right; the optional {@code schedRestriction} gives its schedule
   *  (absent -> 0). */
  private List<PersonalAccessDef> personalAccess(SpCoreProtoData.CredHolder ch) {
    // This is an instance method because it needs the bound doorResolver. An unbound resolver
    // therefore yields an empty list for every holder.
    List<PersonalAccessDef> out = new ArrayList<>();
    for (SpCoreProtoData.CredHolderPrivBinding b : ch.getPrivBindingsList()) {
      if (!b.hasDevAsDoorAccessPrivUnid()) continue;
      if (!b.hasUnid()) {
        log.warn("holder {} has a devAsDoorAccessPriv binding with no unid -- cannot key the personal right, skipping", ch.getUnid());
        continue;
      }
      String door = doorResolver.niagaraIdForUnid(b.getDevAsDoorAccessPrivUnid());
      if (door == null) {
        log.warn("holder {} devAsDoorAccessPriv references dev unid {} that is not a known door (devgroup/unknown) -- skipping", ch.getUnid(), b.getDevAsDoorAccessPrivUnid());
        continue;
      }
      int schedUnid = b.hasSchedRestriction() ? b.getSchedRestriction().getSchedUnid() : 0;
      // The right's display name pairs holderName with the door id, for example "Lee -- Lobby".
      String name = holderName(ch) + " -- " + door;
      out.add(new PersonalAccessDef(b.getUnid(), door, schedUnid, name));
    }
    return out;
  }

  private static String holderName(SpCoreProtoData.CredHolder ch) {
    // Example: first "" and last "Lee" give "Lee" after trim. Both empty give "" and fall back to
    // "holder 42" for unid 42.
    String n = (ch.getFirst() + " " + ch.getLast()).trim();
    return n.length() > 0 ? n : "holder " + ch.getUnid();
  }

  /**
   * The card records for one cred: a generic cred fans out to one record per downloaded
   * card format its (number, facility) fits; any other cred yields one. Empty list when
   * the number, fitting format or required facility code is missing (logged, no badge).
   */
  private List<CardDef> toCardDefs(SpCoreProtoData.Cred c) {
    // 0 stands in for "no template" in isGeneric, resolve and facilityCodeFor below, and is also
    // stored as the record's format unid.
    int formatUnid = c.hasCredTemplateUnid() ? c.getCredTemplateUnid() : 0;
    String number = cardNumber(c);
    // The number is checked before the facility or format. Both a PIN-only cred and a cred with
    // nothing at all return empty, which the caller turns into deleteCard.
    if (number == null) {
      if (c.hasCardPin() && !c.getCardPin().getPin().isEmpty()) {
        log.debug("cred unid={} is PIN-only (no cardPin.credNum) -- no badge created", c.getUnid());
      } else {
        log.warn("cred unid={} has no card number and no PIN (cardPin.credNum absent) -- no badge created; it cannot be presented at a reader", c.getUnid());
      }
      return Collections.emptyList();
    }
    // May be null, meaning no facility code is known; each branch below decides whether null is
    // acceptable.
    Integer facility = resolveFacility(c, formatUnid);
    int holderUnid = c.hasCredHolderUnid() ? c.getCredHolderUnid() : 0;
    boolean enabled = c.getEnabled();
    long eff = c.hasEffective() ? c.getEffective().getMillis() : 0L;
    long exp = c.hasExpires() ? c.getExpires().getMillis() : 0L;

    // A generic card maps to EVERY format its (facility, number) fits (empty -> no badge).
    if (cardFormats.isGeneric(formatUnid)) {
      // The card's number and facility are tested against every downloaded format. A null facility
      // is passed through as it is.
      List<CardFormatResolver.FittingFormat> fits = cardFormats.fittingFormats(number, facility);
      if (fits.isEmpty()) {
        log.warn("generic card cred unid={} (number '{}', facility {}) fits no downloaded Flex card format -- no badge created; check the formats are synced and the number/facility fit one (an unspecified facility only fits a format with no facility field)", c.getUnid(), number, facility == null ? "unspecified" : facility);
        return Collections.emptyList();
      }
      List<CardDef> out = new ArrayList<>(fits.size());
      for (CardFormatResolver.FittingFormat ff : fits) {
        // Each fitting format may pin its own facility, so the effective code is worked out per
        // format. A null result is stored as 0.
        Integer effFac = CardFormatResolver.effectiveFacility(facility, ff.def);
        out.add(new CardDef(c.getUnid(), number, effFac != null ? effFac : 0, holderUnid,
            formatUnid, enabled, eff, exp, ff.def, ff.unid));
      }
      log.info("generic card cred unid={} fanned out to {} card format(s)", c.getUnid(), out.size());
      return out;
    }

    // Concrete format: ONE record.
    WiegandFormatDef format = cardFormats.resolve(formatUnid);  // null when unmapped
    // With no mapped format, the card's own facility passes through unchanged and the record
    // carries a null format.
    Integer effFac = (format != null) ? CardFormatResolver.effectiveFacility(facility, format) : facility;
    // A format WITH a facility field needs a facility code; refuse the badge when none
    // is known. A facility-less format (facilityLength 0) just takes the number.
    if (format != null && format.getFacilityLength() > 0 && effFac == null) {
      log.warn("card cred unid={} (number '{}') has no facility code and its Wiegand format neither pins one -- no badge created; set the facility code (on the card or the format), or map the card to a format with no facility field", c.getUnid(), number);
      return Collections.emptyList();
    }
    return Collections.singletonList(new CardDef(c.getUnid(), number, effFac != null ? effFac : 0,
        holderUnid, formatUnid, enabled, eff, exp, format, 0));
  }

  /**
   * Resolve a card's facility code: an explicit on-card {@code cardPin.facilityCode} wins
   * (a zero on-card code is kept); otherwise fall back to the code the card template's
   * format provides. Returns {@code null} when neither is present.
   */
  private Integer resolveFacility(SpCoreProtoData.Cred c, int formatUnid) {
    // hasFacilityCode separates an explicit 0 on the card from an absent code, so 0 wins over the
    // template's code.
    if (c.hasCardPin() && c.getCardPin().hasFacilityCode()) {
      return c.getCardPin().getFacilityCode();
    }
    return cardFormats.facilityCodeFor(formatUnid);
  }

  /** The card number -- {@code cardPin.credNum.bytes} read as an unsigned big-endian value
   *  in decimal, or {@code null} if absent or empty. */
  private static String cardNumber(SpCoreProtoData.Cred c) {
    if (c.hasCardPin() && c.getCardPin().hasCredNum()) {
      // Only presence and emptiness are checked; the byte length is not limited here.
      ByteString bytes = c.getCardPin().getCredNum().getBytes();
      if (bytes != null && !bytes.isEmpty()) {
        // Signum 1 reads the bytes as unsigned. Bytes 0x01 0x00 give "256", 0xFF gives "255"
        // rather than "-1", and leading zero bytes drop out, so 0x00 0x2A gives "42".
        return new BigInteger(1, bytes.toByteArray()).toString();
      }
    }
    return null;
  }

  private ScheduleDef toScheduleDef(SpCoreProtoData.Sched s) {
    // Each element becomes at most one WeeklyInterval; the element order of the schedule is kept.
    List<ScheduleDef.WeeklyInterval> intervals = new ArrayList<>();
    boolean hasHolidayGrant = false;
    for (SpCoreProtoData.SchedElement e : s.getElementsList()) {
      if (e.getHolidays()) { hasHolidayGrant = true; continue; }   // holiday grant; not supported
      int days = daysMask(e.getSchedDaysList());
      // An element whose days are all unrecognised values also gives a mask of 0 and is dropped.
      if (days == 0) continue;                                    // no weekday selected
      // Start and stop become seconds since midnight, for example 08:30:00 to 30600 and 17:00:00
      // to 61200. Stop is not checked against start here.
      intervals.add(new ScheduleDef.WeeklyInterval(days, secondOfDay(e.getStart()), secondOfDay(e.getStop())));
    }
    if (hasHolidayGrant) {
      log.warn("schedule '{}' has holiday-grant element(s) (different hours ON holidays) -- not supported (exclusion-only v1); it will simply close on holidays", s.getName());
    }
    return new ScheduleDef(s.getUnid(), s.getName(), intervals, true);
  }

  private static HolidayDef toHolidayDef(SpCoreProtoData.Hol h) {
    SpCoreProtoElements.SqlDateData d = h.getDate();
    // An absent numDays becomes 1 and an absent numYearsRepeat becomes 0. Year, month and day are
    // passed exactly as stored.
    return new HolidayDef(h.getUnid(), d.getYear(), d.getMonth(), d.getDay(),
        h.hasNumDays() ? h.getNumDays() : 1, h.getRepeat(),
        h.hasNumYearsRepeat() ? h.getNumYearsRepeat() : 0);
  }

  // --- helpers ----------------------------------------------------------------

  /** Weekday bitmask: bit 0 = Sunday through bit 6 = Saturday. */
  private static int daysMask(List<SpCoreProtoEnums.SchedDay> days) {
    // Example: MON, WED and SUN give 2 | 8 | 1 = 11. Because the bits are OR-ed in, a repeated day
    // changes nothing.
    int mask = 0;
    for (SpCoreProtoEnums.SchedDay d : days) {
      switch (d) {
        case SchedDay_MON: mask |= 1 << 1; break;
        case SchedDay_TUES: mask |= 1 << 2; break;
        case SchedDay_WED: mask |= 1 << 3; break;
        case SchedDay_THUR: mask |= 1 << 4; break;
        case SchedDay_FRI: mask |= 1 << 5; break;
        case SchedDay_SAT: mask |= 1 << 6; break;
        case SchedDay_SUN: mask |= 1 << 0; break;
        default: break;   // other values ignored
      }
    }
    return mask;
  }

  private static int secondOfDay(SpCoreProtoElements.SqlTimeData t) {
    // No range check is made, so the result is whatever the hour, minute and second fields give.
    // For valid times it lies between 0 and 86399.
    return t.getHour() * 3600 + t.getMinute() * 60 + t.getSecond();
  }

  /**
   * Expand a z9 priv into one {@link AccessRightDef} per single-door element. Each
   * element's {@code door_unid} resolves to the imported door's Niagara id; an element
   * with no own {@code sched_restriction} inherits the priv-level one (absent -> 0).
   * Skipped with a warning: {@code controlledArea}/{@code devGroup} elements and
   * elements on unknown doors.
   */
  private List<AccessRightDef> toAccessRightDefs(SpCoreProtoData.Priv p) {
    // The priv-level schedule is read once and used as the fallback for every element.
    int privSchedUnid = p.hasSchedRestriction() ? p.getSchedRestriction().getSchedUnid() : 0;
    List<AccessRightDef> rights = new ArrayList<>();
    // applyBody calls this only after checking hasExtDoorAccessPriv, so the extension is present
    // here.
    for (SpCoreProtoData.DoorAccessPrivElement el : p.getExtDoorAccessPriv().getElementsList()) {
      if (!el.hasDoorUnid()) {
        log.warn("priv '{}' element unid={} references a controlledArea/devGroup (not a single door) -- not supported, skipping", p.getName(), el.getUnid());
        continue;
      }
      String doorName = doorResolver.niagaraIdForUnid(el.getDoorUnid());
      if (doorName == null) {
        log.warn("priv '{}' references unknown door unid {} -- skipping that element", p.getName(), el.getDoorUnid());
        continue;
      }
      // An element's own restriction overrides the priv's. With priv schedule 5, an element with
      // schedule 9 gets 9, one without gets 5, and with neither the result is 0.
      int schedUnid = el.hasSchedRestriction() ? el.getSchedRestriction().getSchedUnid() : privSchedUnid;
      String name = p.getName() + " -- " + doorName;
      // The element unid keys each right, and the priv unid groups it under the priv that
      // upsertPrivRights and deletePriv address.
      rights.add(new AccessRightDef(el.getUnid(), p.getUnid(), name, doorName, schedUnid));
    }
    return rights;
  }
}
