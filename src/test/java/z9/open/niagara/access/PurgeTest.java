/*
 * Exercises the purge of access records that no DB_CHANGE created: a person with a PIN, its badge,
 * a grant, a card format and an operator link on a strike are added straight through a database
 * session, then the store's purge runs. A purge writes one zip archive through a sink before it
 * deletes anything. The tests check the archive's entry order and contents, the rows that remain,
 * that a failing sink leaves every record in place, and that a second purge of identical records
 * on the station-file sink writes no second archive. Each test builds its TestStation before
 * adding the records.
 */
package z9.open.niagara.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.orion.BRef;
import com.tridium.orion.OrionSession;
import com.tridiumx.accessDriver.BAccessStrike;
import com.tridiumx.entsec.access.orion.BAccessRight;
import com.tridiumx.entsec.access.orion.BBadge;
import com.tridiumx.entsec.access.orion.BPerson;
import com.tridiumx.entsec.access.orion.BPersonAccJoin;
import com.tridiumx.entsec.access.orion.BWiegandFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BLink;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The foreign-record purge and its archive. */
class PurgeTest {

  /** An archive sink in memory; it can be made to fail. */
  static final class MemorySink implements PurgeArchive.Sink {
    /**
     * Archives by file name in insertion order, so the first test can read the single written
     * archive through values().iterator().next().
     */
    final Map<String, byte[]> files = new LinkedHashMap<>();
    /**
     * When set, write throws before storing, so no file is kept and holds stays false for every
     * fingerprint.
     */
    boolean fail;

    @Override
    public String write(String fileName, byte[] content) throws IOException {
      if (fail) throw new IOException("disk full");
      files.put(fileName, content);
      // The returned location is a fixed prefix plus the file name.
      return "memory:" + fileName;
    }

    @Override
    public boolean holds(String fingerprint) {
      // A fingerprint counts as held when any stored file name is an archive of it by
      // PurgeArchive.isArchiveOf.
      return files.keySet().stream().anyMatch(n -> PurgeArchive.isArchiveOf(n, fingerprint));
    }
  }

  /** An operator's person with a PIN, its badge, a right granted to it, a card format, and a link into a strike. */
  static void addForeignRecords() {
    // The session comes from the station's access-control service, so the station must already
    // exist. It is closed before the strike is touched.
    OrionSession s = TestStation.session();
    BPerson p = new BPerson();
    // Fixed UUID keys; the purge finds these rows even though no DB_CHANGE created them.
    p.setPersonId(OrionAccessStore.key(new UUID(1, 1)));
    p.setFirstName("Op");
    p.setLastName("Erator");
    p.setPinNumber(BPassword.make("0042"));
    s.persist(p);
    BBadge b = new BBadge();
    b.setCredential("0777");
    b.setFacilityCode("3");
    b.setBDescription("operator badge");
    // The badge, and below the grant, refer to the person by a BRef made from its first key, so
    // the person's id must be set before these refs are made.
    b.setOwner(BRef.make(p));
    s.persist(b);
    BAccessRight r = new BAccessRight();
    r.setAccessRightId(OrionAccessStore.key(new UUID(2, 2)));
    r.setAccessRightName("Operator right");
    s.persist(r);
    BPersonAccJoin j = new BPersonAccJoin();
    j.setPerson(BRef.make(p));
    j.setAccessRight(BRef.make(r));
    s.persist(j);
    BWiegandFormat f = new BWiegandFormat();
    f.setWiegandFormatId(OrionAccessStore.key(new UUID(3, 3)));
    f.setWiegandFormatName("Operator 26");
    f.setBitLength(26);
    s.persist(f);
    s.close();
    // Added as a dynamic slot on the BackDoor strike; the purge counts and removes it as a strike
    // link.
    TestStation.strike("BackDoor").add("operatorOverride",
        new BLink(BOrd.make("slot:/Services"), "out", "overrideSchedule", true));
  }

  @Test
  void foreignRecordsAreArchivedThenDeleted() throws Exception {
    MemorySink sink = new MemorySink();
    TestStation st = new TestStation(new OrionAccessStore(sink));
    st.applySample();
    addForeignRecords();
    BAccessStrike back = TestStation.strike("BackDoor");
    // A non-null override value, so the last check shows that the purge resets it to a null
    // status.
    back.setOverrideSchedule(new BStatusBoolean(false));

    // One record of each kind is purged, and the sample's own records survive, as the counts below
    // confirm.
    assertEquals("1 person(s), 1 badge(s), 1 access right(s), 1 card format(s), 1 strike link(s)",
        st.store.purgeForeignAccessRecords().toString());
    assertEquals(1, sink.files.size());
    List<String> entries = new ArrayList<>();
    String persons = null;
    // Reads every entry of the one archive and keeps the text of the persons CSV.
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(sink.files.values().iterator().next()))) {
      for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
        entries.add(e.getName());
        String text = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        if (e.getName().equals(PurgeArchive.PERSONS)) persons = text;
      }
    }
    // The summary comes first, then one CSV per record kind, with grants kept apart from access
    // rights.
    assertEquals(List.of("summary.txt", "persons.csv", "badges.csv", "access-rights.csv", "grants.csv",
        "card-formats.csv", "strike-links.csv"), entries);
    // The person row ends with its name fields and the PIN, prefixed by an apostrophe, then a CRLF
    // line end.
    assertTrue(persons.endsWith(",Op,,Erator,,,'0042\r\n"), persons);

    // What remains is the sample's own data: one person, one badge, two access rights and one card
    // format.
    assertEquals(Set.of("Lee Ames"), HoldersAndPrivsTest.personNames());
    assertEquals(1, TestStation.rows(BBadge.ORION_TYPE).size());
    assertEquals(2, TestStation.rows(BAccessRight.ORION_TYPE).size());
    assertEquals(1, TestStation.rows(BWiegandFormat.ORION_TYPE).size());
    assertNull(back.get("operatorOverride"));
    assertTrue(back.getOverrideSchedule().getStatus().isNull());
  }

  @Test
  void aFailedArchiveDeletesNothing() throws Exception {
    MemorySink sink = new MemorySink();
    sink.fail = true;
    TestStation st = new TestStation(new OrionAccessStore(sink));
    addForeignRecords();
    // The sink's IOException surfaces as IllegalStateException, and no deletion follows.
    assertThrows(IllegalStateException.class, st.store::purgeForeignAccessRecords);
    // No sample was applied, so the foreign person is the only one and must still be there.
    assertEquals(Set.of("Op Erator"), HoldersAndPrivsTest.personNames());
    assertEquals(1, TestStation.rows(BWiegandFormat.ORION_TYPE).size());
    assertNotNull(TestStation.strike("BackDoor").get("operatorOverride"));
  }

  @Test
  void anIdenticalArchiveIsNotWrittenTwiceToTheStationFiles(@TempDir Path home) throws Exception {
    // Points the station-file sink at a temporary home; the property is cleared in finally so
    // later tests do not inherit it.
    System.setProperty("station.home", home.toString());
    try {
      TestStation st = new TestStation();
      addForeignRecords();
      st.store.purgeForeignAccessRecords();
      // The same records are added again, so the second archive would have identical content.
      addForeignRecords();
      // The second purge still deletes the one person, but logs that the content is already
      // archived instead of writing a file.
      String log = TestStation.output(() -> assertEquals(1, st.store.purgeForeignAccessRecords().persons));
      assertTrue(log.contains("are already archived"), log);
      assertEquals(Set.of(), HoldersAndPrivsTest.personNames());
      // Only the first purge's archive exists in the folder.
      assertEquals(1, home.resolve(StationFilePurgeArchiveSink.FOLDER).toFile().list().length);
    } finally {
      System.clearProperty("station.home");
    }
  }
}
