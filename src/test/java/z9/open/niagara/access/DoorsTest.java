/*
 * Checks what dev changes and threat settings do to the station's doors: named links on each
 * BAccessStrike, schedule operation, the lockdown-exempt marker, history slots, and the one shared
 * threat-level group under the Enterprise Security service. dev() builds device 1 with one
 * scheduled door-mode policy on schedule 5 and a door config. links() lists a strike's links as
 * name->target slot in child order, so each expected string also fixes that order. Threat modes,
 * schedule overrides, reconciling and releasing are driven through st.store directly, not through
 * DB_CHANGE.
 */
package z9.open.niagara.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.orion.BRef;
import com.tridium.orion.OrionSession;
import com.tridiumx.accessDriver.BAccessStrike;
import com.tridiumx.accessDriver.enums.BUnlockScheduleEnum;
import com.tridiumx.entsec.BEnterpriseSecurityService;
import com.tridiumx.entsec.access.orion.BAccessRight;
import com.tridiumx.entsec.threat.BThreatLevelGroup;
import com.tridiumx.entsec.threat.BThreatLevelGroupRec;

import java.util.List;
import java.util.UUID;

import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

import z9.open.niagara.identity.SyncId;
import z9.open.niagara.identity.SyncType;

/** Door settings, threat modes, threat infrastructure and strike schedules. */
class DoorsTest {

  /**
   * Sends schedule 5 with every dev, so the unlock has a station schedule to link to; the policy
   * unid shows in the link name z9flexUnlock_<policy>.
   */
  static String dev(int policy, String mode, String config) {
    return "sched { unid: 5 name: 'Office' } dev { unid: 1 templated_policies { unid: " + policy
        + " ext_scheduled_door_mode_policy { door_mode_type: " + mode + " sched_unid: 5 } }"
        + " ext_door { door_config { " + config + " } } } ";
  }

  static String links(BAccessStrike strike) {
    StringBuilder sb = new StringBuilder();
    // Empty string when the strike has no links.
    for (BLink l : strike.getChildren(BLink.class)) sb.append(l.getName()).append("->").append(l.getTargetSlotName()).append(' ');
    return sb.toString().trim();
  }

  static BThreatLevelGroup sharedGroup() {
    // Looks the group up by its slot under threatLevelGroups; a missing group fails the test at
    // the cast or at the first ordinal read.
    BEnterpriseSecurityService es = (BEnterpriseSecurityService) Sys.getService(BEnterpriseSecurityService.TYPE);
    return (BThreatLevelGroup) ((BComponent) es.get("threatLevelGroups")).get(OrionAccessStore.SHARED_THREAT_GROUP_SLOT);
  }

  @Test
  void devSetsScheduledUnlocksLockdownExemptionAndEventHistory() throws Exception {
    TestStation st = new TestStation();
    BAccessStrike strike = TestStation.strike("FrontDoor");
    st.apply(dev(501, "DoorModeType_STATIC_STATE_UNLOCKED",
        "door_open_closed_evts: true door_locked_unlocked_evts: true"));
    // Unlocked static state adds the unlock link plus the threat-group link, and the two event
    // flags add the sensor's position-history slot and the strike's lock-history slot.
    assertEquals("z9flexUnlock_501->unlockSchedule z9flexThreatGroup->threatLevelGroup", links(strike));
    assertEquals(BUnlockScheduleEnum.normal, strike.getScheduleOperation());
    assertNotNull(TestStation.door("FrontDoor").getSensor().get(OrionAccessStore.POSITION_HISTORY_SLOT));
    assertNotNull(strike.get(OrionAccessStore.LOCK_HISTORY_SLOT));

    // First-credential unlock switches the operation to unlockOnFirstValidation. The exemption
    // drops the threat link and adds the lockdown-exempt marker, and with no event flags both
    // history slots are removed.
    st.apply(dev(502, "DoorModeType_FIRST_CRED_UNLOCK", "ignore_parent_emergency_static_state_locked: true"));
    assertEquals("z9flexUnlock_502->unlockSchedule", links(strike));
    assertEquals(BUnlockScheduleEnum.unlockOnFirstValidation, strike.getScheduleOperation());
    assertNotNull(strike.get(OrionAccessStore.LOCKDOWN_EXEMPT_MARKER));
    assertNull(TestStation.door("FrontDoor").getSensor().get(OrionAccessStore.POSITION_HISTORY_SLOT));
    assertNull(strike.get(OrionAccessStore.LOCK_HISTORY_SLOT));

    // Locked static state makes no unlock link, and without the exemption the threat link comes
    // back.
    st.apply(dev(503, "DoorModeType_STATIC_STATE_LOCKED", ""));
    assertEquals("z9flexThreatGroup->threatLevelGroup", links(strike));
    // A dev sent in the same change as dev_delete_all survives it; its unlock link is re-added
    // after the threat link.
    st.apply(dev(501, "DoorModeType_STATIC_STATE_UNLOCKED", "") + "dev_delete_all: true");
    assertEquals("z9flexThreatGroup->threatLevelGroup z9flexUnlock_501->unlockSchedule", links(strike));
    // Sent alone, dev_delete_all removes the unlock link and releases the strike's unlockSchedule
    // value to null; the threat link stays.
    st.apply("dev_delete_all: true");
    assertEquals("z9flexThreatGroup->threatLevelGroup", links(strike));
    assertTrue(strike.getUnlockSchedule().getStatus().isNull());
  }

  @Test
  void anUnlockOnAScheduleNotOnTheStationIsNotLinked() throws Exception {
    TestStation st = new TestStation();
    // Schedule 77 is never sent, so the policy has nothing to link and the reason is logged.
    String log = TestStation.output(() -> st.apply("dev { unid: 1 templated_policies { unid: 504"
        + " ext_scheduled_door_mode_policy { door_mode_type: DoorModeType_STATIC_STATE_UNLOCKED sched_unid: 77 } } }"));
    assertTrue(log.contains("NOT linked: schedule unid=77 is not on this station"), log);
    // The strike ends with no link at all, the threat link included.
    assertEquals("", links(TestStation.strike("FrontDoor")));
  }

  @Test
  void threatModeDrivesTheSharedGroup() throws Exception {
    TestStation st = new TestStation();
    // LOCKDOWN gives active ordinal 2 on the shared group and lockdown level 2 on the strike;
    // NO_ACCESS gives 1 and NORMAL 0.
    st.store.setDoorThreatMode(TestStation.FRONT, ThreatMode.LOCKDOWN);
    assertEquals(2, sharedGroup().getActiveOrdinal());
    assertEquals("z9flexThreatGroup->threatLevelGroup", links(TestStation.strike("FrontDoor")));
    assertEquals(2, TestStation.strike("FrontDoor").getScheduleLockdownThreatLevel());
    st.store.setDoorThreatMode(TestStation.FRONT, ThreatMode.NO_ACCESS);
    assertEquals(1, sharedGroup().getActiveOrdinal());
    // The mode is set on the other door, yet the shared group drops to 0: one group serves both
    // doors and holds the last mode set.
    st.store.setDoorThreatMode(TestStation.BACK, ThreatMode.NORMAL);
    assertEquals(0, sharedGroup().getActiveOrdinal());
  }

  @Test
  void aLockdownExemptDoorIsLeftOutOfTheLockdown() throws Exception {
    TestStation st = new TestStation();
    // The exemption on door 1's dev leaves right 3001 of priv 300 with no threat group, and the
    // strike with no threat link and lockdown level -1.
    st.apply(HoldersAndPrivsTest.PRIV_300 + dev(501, "DoorModeType_STATIC_STATE_LOCKED",
        "ignore_parent_emergency_static_state_locked: true"));
    BAccessStrike strike = TestStation.strike("FrontDoor");
    UUID right = HoldersAndPrivsTest.right(3001);
    assertFalse(HoldersAndPrivsTest.rights().get(right).getThreatLevelGroup().isBound());
    assertEquals("", links(strike));
    assertEquals(-1, strike.getScheduleLockdownThreatLevel());
    // A lockdown on the exempt door leaves the shared group at 0, and reconciling both doors links
    // only BackDoor.
    st.store.setDoorThreatMode(TestStation.FRONT, ThreatMode.LOCKDOWN);
    assertEquals(0, sharedGroup().getActiveOrdinal());
    st.store.reconcileThreatInfrastructure(List.of(TestStation.FRONT, TestStation.BACK));
    assertEquals("", links(strike));
    assertEquals("z9flexThreatGroup->threatLevelGroup", links(TestStation.strike("BackDoor")));

    // Re-sending the dev without the exemption restores the shared group on right 3001 and the
    // strike's threat link.
    st.apply(dev(501, "DoorModeType_STATIC_STATE_LOCKED", ""));
    assertEquals(OrionAccessStore.sharedThreatGroupRef(), HoldersAndPrivsTest.rights().get(right).getThreatLevelGroup());
    assertEquals("z9flexThreatGroup->threatLevelGroup", links(strike));
  }

  @Test
  void threatInfrastructureIsReconciled() throws Exception {
    TestStation st = new TestStation();
    // The name-based per-door group key from SyncId.forNiagaraObject, with a group record and an
    // operator right that point at it.
    UUID legacy = SyncId.forNiagaraObject(SyncType.THREAT_GROUP, TestStation.FRONT);
    OrionSession s = TestStation.session();
    BThreatLevelGroupRec rec = new BThreatLevelGroupRec();
    rec.setUuid(OrionAccessStore.key(legacy));
    s.persist(rec);
    BAccessRight old = new BAccessRight();
    old.setAccessRightId(OrionAccessStore.key(UUID.randomUUID()));
    old.setAccessRightName("operator right");
    old.setThreatLevelGroup(BRef.make(BThreatLevelGroupRec.TYPE.getTypeSpec(), OrionAccessStore.key(legacy)));
    s.persist(old);
    s.close();

    // Reconciling links both strikes, re-points the operator right to the shared group and leaves
    // one group record, under the shared key.
    st.store.reconcileThreatInfrastructure(List.of(TestStation.FRONT, TestStation.BACK));
    assertEquals("z9flexThreatGroup->threatLevelGroup", links(TestStation.strike("FrontDoor")));
    assertEquals("z9flexThreatGroup->threatLevelGroup", links(TestStation.strike("BackDoor")));
    assertEquals(OrionAccessStore.sharedThreatGroupRef(),
        TestStation.<BAccessRight>rows(BAccessRight.ORION_TYPE).get(0).getThreatLevelGroup());
    List<BThreatLevelGroupRec> groups = TestStation.rows(BThreatLevelGroupRec.ORION_TYPE);
    assertEquals(1, groups.size());
    assertEquals(OrionAccessStore.SHARED_THREAT_GROUP_KEY, OrionAccessStore.uuidOf(groups.get(0).getUuid()));
  }

  @Test
  void scheduleOverrideSuppressesAndRestoresTheScheduledUnlock() throws Exception {
    TestStation st = new TestStation();
    BAccessStrike strike = TestStation.strike("FrontDoor");
    // Gives the strike an active unlock value for the override to suppress.
    strike.setUnlockSchedule(new BStatusBoolean(true));
    // With the override on, the strike is not scheduled and scheduledUnlockBlockedBy names
    // overrideSchedule as the reason; turning it off makes it scheduled again.
    st.store.setDoorScheduleOverride(TestStation.FRONT, true);
    assertFalse(strike.getScheduled());
    assertTrue(OrionAccessStore.scheduledUnlockBlockedBy(strike).startsWith("overrideSchedule is set"));
    st.store.setDoorScheduleOverride(TestStation.FRONT, false);
    assertTrue(strike.getScheduled());
  }

  @Test
  void unlockSchedulesThatNoLinkFeedsAreReleased() throws Exception {
    TestStation st = new TestStation();
    // Only FrontDoor gets a scheduled-unlock link here.
    st.apply(dev(501, "DoorModeType_STATIC_STATE_UNLOCKED", ""));
    BAccessStrike back = TestStation.strike("BackDoor");
    back.setUnlockSchedule(new BStatusBoolean(true));
    // BackDoor's value is fed by no link, so it is the one schedule released and the count is 1.
    assertEquals(1, st.store.releaseOrphanedUnlockSchedules());
    assertTrue(back.getUnlockSchedule().getStatus().isNull());
    // the front door's value is fed by its scheduled-unlock link, so it stays
    assertFalse(TestStation.strike("FrontDoor").getUnlockSchedule().getStatus().isNull());
  }
}
