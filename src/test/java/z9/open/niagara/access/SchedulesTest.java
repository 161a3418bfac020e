/*
 * Drives schedule and holiday changes through TestStation.apply and checks both the boolean
 * schedules in the access-control service's schedule container and the schedule records in the
 * database. A synced schedule is named z9sched_ plus its unid and its record is keyed by
 * SyncId.synthetic(SCHED, unid); a record made outside the sync survives single and full deletes.
 * Holidays go into one calendar and, as a special event, into synced schedules, and putSchedule
 * with false as its last argument removes that event. A privilege naming a schedule that does not
 * yet exist creates an empty placeholder, which the later download fills in place.
 */
package z9.open.niagara.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.orion.OrionSession;
import com.tridiumx.entsec.access.BAccessControlService;
import com.tridiumx.entsec.orionTools.BScheduleRec;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.baja.schedule.BBooleanSchedule;
import javax.baja.schedule.BCalendarSchedule;
import javax.baja.schedule.BDailySchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.sys.BComponent;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

import z9.open.niagara.identity.SyncId;
import z9.open.niagara.identity.SyncType;

/** Schedules and holidays. */
class SchedulesTest {

  /**
   * Office runs from hour 8 to 17 on Monday and Sunday and closes on holidays. The trailing space
   * lets more messages be appended.
   */
  static final String OFFICE = "sched { unid: 5 name: 'Office' elements { sched_days: [SchedDay_MON, SchedDay_SUN]"
      + " start { hour: 8 } stop { hour: 17 } } elements { holidays: true } } ";

  static BComponent folder() {
    return (BComponent) Sys.getService(BAccessControlService.TYPE).get(OrionAccessStore.SCHED_CONTAINER);
  }

  /** Schedule name per schedule record key. */
  static Map<UUID, String> scheduleRecords() {
    // Keyed by the UUID recovered from each row's key; equality with Map.of compares content, so
    // TreeMap order plays no part.
    Map<UUID, String> out = new TreeMap<>();
    for (BScheduleRec r : TestStation.<BScheduleRec>rows(BScheduleRec.ORION_TYPE)) {
      out.put(OrionAccessStore.uuidOf(r.getUuid()), r.getScheduleName());
    }
    return out;
  }

  /**
   * The record key the sync gives the schedule with this unid.
   */
  static UUID sched(int unid) {
    return SyncId.synthetic(SyncType.SCHED, unid);
  }

  /** Number of time ranges on one weekday (0 Sunday). */
  static int ranges(BBooleanSchedule s, int weekday) {
    // Each child component of the weekday counts as one time range.
    return s.get(BWeekday.make(weekday)).getChildren(BComponent.class).length;
  }

  @Test
  void schedulesBecomeStationSchedulesWithRecords() throws Exception {
    TestStation st = new TestStation();
    OrionSession s = TestStation.session();
    // A record made outside the sync with a random key, which the deletes below must leave alone.
    BScheduleRec operator = new BScheduleRec();
    UUID operatorKey = UUID.randomUUID();
    operator.setUuid(OrionAccessStore.key(operatorKey));
    operator.setScheduleName("Operator");
    s.persist(operator);
    s.close();

    st.apply(OFFICE + "sched { unid: 6 name: 'Late' elements { sched_days: [SchedDay_SAT] start { hour: 18 }"
        + " stop { hour: 22 } } }");
    BBooleanSchedule office = (BBooleanSchedule) folder().get("z9sched_5");
    // Office has one range on Sunday (0) and Monday (1) and none on Tuesday (2); Late has one on
    // Saturday (6).
    assertEquals(1, ranges(office, 0));
    assertEquals(1, ranges(office, 1));
    assertEquals(0, ranges(office, 2));
    assertEquals(1, ranges((BBooleanSchedule) folder().get("z9sched_6"), 6));
    assertEquals(Map.of(operatorKey, "Operator", sched(5), "Office", sched(6), "Late"), scheduleRecords());

    // Deleting one unid removes both its component and its record.
    st.apply("sched_delete: 6");
    assertNull(folder().get("z9sched_6"));
    assertEquals(Map.of(operatorKey, "Operator", sched(5), "Office"), scheduleRecords());
    // Delete-all removes the remaining synced schedule but keeps the operator's record.
    st.apply("sched_delete_all: true");
    assertNull(folder().get("z9sched_5"));
    assertEquals(Map.of(operatorKey, "Operator"), scheduleRecords());
  }

  /**
   * Counts the dates in the days calendar of the holiday special event, or returns -1 when the
   * schedule has no such event, which separates a schedule without the event from one whose
   * holiday list is empty.
   */
  static int holidayDates(BBooleanSchedule s) {
    for (BDailySchedule d : s.getSpecialEventsChildren()) {
      if (d.getName().equals(OrionAccessStore.HOLIDAY_EVENT)) return ((BCalendarSchedule) d.get("days")).getChildren(BDateSchedule.class).length;
    }
    return -1;
  }

  @Test
  void holidaysGoToTheCalendarAndIntoEverySyncedScheduleThatClosesOnThem() throws Exception {
    TestStation st = new TestStation();
    // Holiday 7 spans two days and holiday 8 repeats, so the calendar gets three dates.
    st.apply(OFFICE + "hol { unid: 7 date { year: 2026 month: 12 day: 31 } num_days: 2 }"
        + " hol { unid: 8 date { year: 2026 month: 7 day: 4 } repeat: true }");
    BCalendarSchedule cal = (BCalendarSchedule) folder().get(OrionAccessStore.HOLIDAY_CALENDAR);
    BDateSchedule[] dates = cal.getChildren(BDateSchedule.class);
    assertEquals(3, dates.length);
    // The second day of holiday 7 is named from its unid and day index and falls in the next year;
    // the expected month reads 0.
    assertEquals("hol_7_1 2027-0-1", dates[1].getName() + " " + dates[1].getYear() + "-" + dates[1].getMonth()
        + "-" + dates[1].getDay());
    // The repeating holiday has no year of its own, so its year is at or below zero.
    assertTrue(dates[2].getYear() <= 0);
    BBooleanSchedule office = (BBooleanSchedule) folder().get("z9sched_5");
    assertEquals(3, holidayDates(office));

    // Office keeps only holiday 8. Night, defined in the same change with no elements, still gets
    // the holiday event with that one date.
    st.apply("hol_delete: 7 sched { unid: 9 name: 'Night' }");
    assertEquals(1, holidayDates(office));
    assertEquals(1, holidayDates((BBooleanSchedule) folder().get("z9sched_9")));
    // Delete-all empties the calendar, yet the event stays on Office with 0 dates, not -1.
    st.apply("hol_delete_all: true");
    assertEquals(0, cal.getChildren(BDateSchedule.class).length);
    assertEquals(0, holidayDates(office));

    // Redefines Office with no ranges and false as its last argument, which removes the holiday
    // event entirely.
    st.store.putSchedule(sched(5), "Office", List.of(), false);
    assertEquals(-1, holidayDates(office));
    // A new holiday reaches Night but not the redefined Office.
    st.apply("hol { unid: 8 date { year: 2026 month: 7 day: 4 } }");
    assertEquals(-1, holidayDates(office));
    assertEquals(1, holidayDates((BBooleanSchedule) folder().get("z9sched_9")));
  }

  @Test
  void aScheduleNotYetOnTheStationGetsAPlaceholderThatItsDownloadFills() throws Exception {
    TestStation st = new TestStation();
    // The privilege names schedule 9 before any download has defined it.
    st.apply("priv { unid: 300 name: 'Staff' ext_door_access_priv { elements { unid: 3001 door_unid: 1"
        + " sched_restriction { sched_unid: 9 } } } }");
    // The placeholder has no ranges, and its record is named z9flex placeholder.
    BBooleanSchedule placeholder = (BBooleanSchedule) folder().get("z9sched_9");
    assertEquals(0, ranges(placeholder, 1));
    assertEquals("z9flex placeholder", scheduleRecords().get(sched(9)));

    st.apply("sched { unid: 9 name: 'Night' elements { sched_days: [SchedDay_MON] start { hour: 20 } stop { hour: 23 } } }");
    // The download fills the existing component instead of replacing it, and renames the record.
    assertSame(placeholder, folder().get("z9sched_9"));
    assertEquals(1, ranges(placeholder, 1));
    assertEquals("Night", scheduleRecords().get(sched(9)));
  }
}
