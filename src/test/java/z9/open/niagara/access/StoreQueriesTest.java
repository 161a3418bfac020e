/*
 * Checks the store's read side after the sample change: the unids synced per record type, a PIN
 * read-back self-check, and the log written by NiagaraDataProbe, which is captured from standard
 * output through TestStation.output.
 */
package z9.open.niagara.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

import z9.open.niagara.access.AccessRecordEnumerator.RecordType;

/** Synced-record enumeration, the PIN self-check and the data probe. */
class StoreQueriesTest {

  @Test
  void syncedUnidsAreListedPerRecordType() throws Exception {
    TestStation st = new TestStation();
    st.applySample();
    // Each set holds exactly one unid, the one the sample defines for that type.
    assertEquals(Set.of(900), st.store.syncedUnids(RecordType.CRED));
    assertEquals(Set.of(42), st.store.syncedUnids(RecordType.CRED_HOLDER));
    assertEquals(Set.of(5), st.store.syncedUnids(RecordType.SCHED));
    assertEquals(Set.of(300), st.store.syncedUnids(RecordType.PRIV));
    assertEquals(Set.of(7), st.store.syncedUnids(RecordType.HOL));
  }

  @Test
  void aStoredPinReadsBack() {
    assertTrue(OrionAccessStore.checkPinReadBack());
  }

  @Test
  void theProbeDumpsWhatASampleChangeWroteWithoutWarnings() throws Exception {
    TestStation st = new TestStation();
    st.applySample();
    String out = TestStation.output(NiagaraDataProbe::logAll);
    // The probe shows the badge id as facility and credential joined by a dash.
    assertTrue(out.contains("badge: badgeId=12-12345 credential=12345 facility=12"), out);
    assertTrue(out.contains("wiegandFormat count=1") && out.contains("strike: 2 door strike(s)"), out);
    // Both grants of the sample person resolve to the FrontDoor reader only.
    assertTrue(out.contains("badge cred='12345' badgeId=12-12345 owner=" + HoldersAndPrivsTest.PERSON
        + " grants=2 -> readers [demoStation/FrontDoor [FrontDoor reader]]"), out);
    assertTrue(out.contains("translation assurance complete: 0 warning(s)"), out);
  }

  @Test
  void theProbeOnlyWarnsWithoutTheAccessControlService() throws Exception {
    // A bare station has no access-control service, so the probe logs a single warning line and
    // nothing else.
    Sys.setStation(new BStation("bare"));
    String out = TestStation.output(NiagaraDataProbe::logAll);
    assertEquals(1, out.lines().count(), out);
    assertTrue(out.startsWith("WARNING"), out);
  }
}
