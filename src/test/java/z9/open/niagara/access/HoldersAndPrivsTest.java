/*
 * Checks how cred holders, privs and their bindings become persons, access rights, reader joins
 * and person-right joins. The helpers rebuild the SyncId keys each test expects: PERSON for holder
 * 42, right() per priv element, anchor() per priv and personal() per dev-as-door binding. grants()
 * keeps only holder 42's joins and maps each right key to its assigned threat-level ordinal. The
 * tests therefore read both which rights a holder gets and at what level: -1 with no modifiers, 1
 * in the first test and 2 with the holder's emergency exemption.
 */
package z9.open.niagara.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.tridium.orion.BRef;
import com.tridium.orion.OrionSession;
import com.tridiumx.entsec.access.orion.BAccReaderJoin;
import com.tridiumx.entsec.access.orion.BAccReaderRec;
import com.tridiumx.entsec.access.orion.BAccessRight;
import com.tridiumx.entsec.access.orion.BBadge;
import com.tridiumx.entsec.access.orion.BPerson;
import com.tridiumx.entsec.access.orion.BPersonAccJoin;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.baja.util.BUuid;

import org.junit.jupiter.api.Test;

import z9.open.niagara.identity.SyncId;
import z9.open.niagara.identity.SyncType;

/** Credential holders and privs, and the grants between them. */
class HoldersAndPrivsTest {

  /**
   * The synthetic key of holder 42, the only holder whose joins grants() reads.
   */
  static final UUID PERSON = SyncId.synthetic(SyncType.CRED_HOLDER, 42);

  static UUID right(int unid) {
    return SyncId.synthetic(SyncType.ACCESS_RIGHT_ELEMENT, unid);
  }

  static UUID anchor(int privUnid) {
    return SyncId.synthetic(SyncType.PRIV_ANCHOR, privUnid);
  }

  static UUID personal(int unid) {
    return SyncId.synthetic(SyncType.PERSONAL_ACCESS, unid);
  }

  /**
   * Casts the ref id to BUuid, so a ref with another id type throws ClassCastException.
   */
  static UUID key(BRef ref) {
    return OrionAccessStore.uuidOf((BUuid) ref.getId());
  }

  /** Assigned threat level of each grant of holder 42, by right key. */
  static Map<UUID, Integer> grants() {
    Map<UUID, Integer> out = new TreeMap<>();
    for (BPersonAccJoin j : TestStation.<BPersonAccJoin>rows(BPersonAccJoin.ORION_TYPE)) {
      if (key(j.getPerson()).equals(PERSON)) out.put(key(j.getAccessRight()), j.getAssignedThreatLevel().getOrdinal());
    }
    return out;
  }

  static Map<UUID, BAccessRight> rights() {
    Map<UUID, BAccessRight> out = new TreeMap<>();
    // Keyed by access-right id, so the key set shows exactly which rights exist, operator rights
    // included.
    for (BAccessRight r : TestStation.<BAccessRight>rows(BAccessRight.ORION_TYPE)) out.put(OrionAccessStore.uuidOf(r.getAccessRightId()), r);
    return out;
  }

  static Set<String> personNames() {
    Set<String> out = new TreeSet<>();
    for (BPerson p : TestStation.<BPerson>rows(BPerson.ORION_TYPE)) out.add(p.getFirstName() + " " + p.getLastName());
    return out;
  }

  /**
   * Priv 300 grants door 1 (FrontDoor) through element 3001, and priv 301 grants door 2 (BackDoor)
   * through element 3011.
   */
  static final String PRIV_300 = "priv { unid: 300 name: 'Staff' ext_door_access_priv {"
      + " elements { unid: 3001 door_unid: 1 } } } ";
  static final String PRIV_301 = "priv { unid: 301 name: 'Back' ext_door_access_priv {"
      + " elements { unid: 3011 door_unid: 2 } } } ";

  @Test
  void holdersBecomePersonsWithTheirGrants() throws Exception {
    TestStation st = new TestStation();
    OrionSession s = TestStation.session();
    BPerson operator = new BPerson();
    operator.setPersonId(OrionAccessStore.key(UUID.randomUUID()));
    operator.setFirstName("Op");
    operator.setLastName("Erator");
    s.persist(operator);
    s.close();

    // Holder 42 has an empty last name, so 'name' comes out as "Visitor 7 " and the middle name is
    // left out. Binding 4202 makes a personal right for door 2, and holder 43 has no bindings, so
    // it gets no grants.
    st.apply(PRIV_300 + "cred_holder { unid: 42 last: '' name: 'Visitor 7' middle: 'Q' pin: '1357'"
        + " priv_bindings { unid: 4201 priv_unid: 300 door_access_modifiers { static_state_locked_exempt: true } }"
        + " priv_bindings { unid: 4202 dev_as_door_access_priv_unid: 2 } }"
        + " cred { unid: 900 cred_holder_unid: 42 card_pin { cred_num { bytes: '\\x05' } } }"
        + " cred_holder { unid: 43 first: 'Sam' last: 'Ode' }");
    assertEquals(Set.of("Op Erator", "Visitor 7 ", "Sam Ode"), personNames());
    // The anchor, right 3001 and the personal right all get level 1, although only binding 4201
    // carries the static-locked exemption.
    assertEquals(Map.of(anchor(300), 1, right(3001), 1, personal(4202), 1), grants());
    assertEquals("holder 42 -- " + TestStation.BACK + " [z9:p4202]",
        rights().get(personal(4202)).getAccessRightName());

    // Deleting the holder removes its person, grants, personal right and cred 900's badge; the
    // operator person stays, and delete_all later removes only holder 43.
    st.apply("cred_holder_delete: 42");
    assertEquals(Set.of("Op Erator", "Sam Ode"), personNames());
    assertEquals(Map.of(), grants());
    assertFalse(rights().containsKey(personal(4202)));
    assertEquals(List.of(), TestStation.<BBadge>rows(BBadge.ORION_TYPE));
    st.apply("cred_holder_delete_all: true");
    assertEquals(Set.of("Op Erator"), personNames());
  }

  @Test
  void privsBecomeAccessRightsOnTheirDoorsReaders() throws Exception {
    TestStation st = new TestStation();
    // Element 3002 names door 99 and 3004 no door, so neither gets a right. 3003's schedule unid 0
    // yields the always schedule, while 3001 takes the priv's schedule 5.
    st.apply("sched { unid: 5 name: 'Office' } cred_holder { unid: 42 priv_bindings { priv_unid: 300 } }"
        + " priv { unid: 300 name: 'Staff' sched_restriction { sched_unid: 5 } ext_door_access_priv {"
        + " elements { unid: 3001 door_unid: 1 } elements { unid: 3002 door_unid: 99 }"
        + " elements { unid: 3003 door_unid: 2 sched_restriction { sched_unid: 0 } } elements { unid: 3004 } } }");
    Map<UUID, BAccessRight> rights = rights();
    assertEquals(Set.of(anchor(300), right(3001), right(3003)), rights.keySet());
    BAccessRight front = rights.get(right(3001));
    assertEquals("Staff -- " + TestStation.FRONT + " [z9:3001]", front.getAccessRightName());
    assertEquals(SchedulesTest.sched(5), key(front.getSchedule()));
    assertEquals(OrionAccessStore.sharedThreatGroupRef(), front.getThreatLevelGroup());
    assertEquals(OrionAccessStore.ALWAYS_SCHEDULE_KEY, key(rights.get(right(3003)).getSchedule()));
    Map<UUID, String> joins = new TreeMap<>();
    Map<UUID, String> readerNames = new TreeMap<>();
    for (BAccReaderRec r : TestStation.<BAccReaderRec>rows(BAccReaderRec.ORION_TYPE)) {
      readerNames.put(OrionAccessStore.uuidOf(r.getUuid()), r.getReaderName());
    }
    for (BAccReaderJoin j : TestStation.<BAccReaderJoin>rows(BAccReaderJoin.ORION_TYPE)) {
      joins.put(key(j.getAccessRight()), readerNames.get(key(j.getReader())));
    }
    // Each element right is joined only to its own door's reader, and the anchor right gets no
    // reader join.
    assertEquals(Map.of(right(3001), "FrontDoor reader", right(3003), "BackDoor reader"), joins);
    assertEquals(Map.of(anchor(300), -1, right(3001), -1, right(3003), -1), grants());

    // Re-sending priv 300 with only element 3003 deletes right 3001. priv_delete then drops the
    // anchor together with 3003, and priv_delete_all drops the rest.
    st.apply("priv { unid: 300 name: 'Staff' ext_door_access_priv { elements { unid: 3003 door_unid: 2 } } }"
        + PRIV_301);
    assertEquals(Set.of(anchor(300), right(3003), right(3011)), rights().keySet());
    st.apply("priv_delete: 300");
    assertEquals(Set.of(right(3011)), rights().keySet());
    st.apply("priv_delete_all: true");
    assertEquals(Set.of(), rights().keySet());
  }

  @Test
  void grantsFollowThePrivsBoundAndThePersonalRightsSent() throws Exception {
    TestStation st = new TestStation();
    st.apply(PRIV_300 + PRIV_301 + "cred_holder { unid: 42 priv_bindings { priv_unid: 300 }"
        + " priv_bindings { unid: 4202 dev_as_door_access_priv_unid: 2 } }");
    assertEquals(Set.of(anchor(300), right(3001), personal(4202)), grants().keySet());
    // Re-sending the holder with only the 301 binding replaces every earlier grant, and the
    // personal right of the dropped binding 4202 is deleted.
    st.apply("cred_holder { unid: 42 priv_bindings { priv_unid: 301 } }");
    assertEquals(Set.of(anchor(301), right(3011)), grants().keySet());
    assertFalse(rights().containsKey(personal(4202)));
  }

  @Test
  void aChangeThatClearsAndRefillsHoldersAndPrivsKeepsTheGrants() throws Exception {
    TestStation st = new TestStation();
    // Both delete_all entries come in the same change as the holder and priv they clear, yet every
    // grant survives.
    st.apply("cred_holder_delete_all: true cred_holder { unid: 42 priv_bindings { priv_unid: 300 }"
        + " priv_bindings { unid: 4202 dev_as_door_access_priv_unid: 2 } } priv_delete_all: true " + PRIV_300);
    assertEquals(Set.of(anchor(300), right(3001), personal(4202)), grants().keySet());
  }

  @Test
  void aHoldersClearanceReachesTheGrantsItsPrivsMakeLater() throws Exception {
    TestStation st = new TestStation();
    // The holder's emergency exemption is sent before priv 300 exists and survives the restart;
    // the grants priv 300 makes later get level 2.
    st.apply("cred_holder { unid: 42 door_access_modifiers { emergency_static_state_locked_exempt: true }"
        + " priv_bindings { priv_unid: 300 } }");
    st.restart();
    st.apply(PRIV_300);
    assertEquals(Map.of(anchor(300), 2, right(3001), 2), grants());
  }
}
