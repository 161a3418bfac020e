/*
 * Sends DB_CHANGE text through a TestStation and reads back the badge and Wiegand format rows, to
 * check how creds become badges. FORMATS loads three layouts, four data formats and four
 * templates, and card() adds one cred of holder 42. badges() maps each badge's description marker
 * to its badge id. Markers are "z9flex:cred=<unid>", with "#<format unid>" added when a generic
 * template fans a card out to one fitting format.
 */
package z9.open.niagara.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.orion.OrionSession;
import com.tridiumx.entsec.access.AccessControlConst;
import com.tridiumx.entsec.access.orion.BBadge;
import com.tridiumx.entsec.access.orion.BWiegandFormat;

import java.util.Map;
import java.util.TreeMap;


import org.junit.jupiter.api.Test;

/** Card formats, cards, and the factory reset of the format store. */
class CardsTest {

  /** Layout 1 is 26-bit with an 8-bit facility field, 2 has no facility field, 3 a 16-bit one. */
  static final String FORMATS = "data_layout { unid: 1 bit_length: 26 facility_start: 1"
      + " facility_length: 8 credential_start: 9 credential_length: 16"
      + " parities { position: 0 src_start: 1 src_len: 12 }"
      + " parities { position: 25 odd: true src_start: 13 src_len: 12 mask: '101' } }"
      + " data_layout { unid: 2 bit_length: 34 credential_start: 1 credential_length: 32 }"
      + " data_layout { unid: 3 bit_length: 37 facility_start: 1 facility_length: 16"
      + " credential_start: 17 credential_length: 19 }"
      + " data_format { unid: 10 data_layout_unid: 1 facility_code: 12 }"
      + " data_format { unid: 11 data_layout_unid: 1 }"
      + " data_format { unid: 13 data_layout_unid: 3 facility_code: 300 }"
      + " data_format { unid: 20 data_layout_unid: 2 }"
      + " cred_template { unid: 100 data_format_unid: 10 }"
      + " cred_template { unid: 101 data_format_unid: 11 }"
      + " cred_template { unid: 102 data_format_unid: 11 facility_code: 7 }"
      + " cred_template { unid: 200 }"
      + " cred_holder { unid: 42 first: 'Lee' }";

  /** A card of holder 42; {@code facility} null leaves the card's facility out. */
  static String card(int unid, int template, String numberBytes, Integer facility) {
    // Puts numberBytes into cred_num as escaped bytes, so tests pass card numbers as byte strings
    // and read them back as decimal badge ids; a null facility omits facility_code, which leaves
    // the code to the template and format rules.
    return "cred { unid: " + unid + " cred_template_unid: " + template + " cred_holder_unid: 42"
        + " enabled: true card_pin { cred_num { bytes: '" + numberBytes + "' }"
        + (facility == null ? "" : " facility_code: " + facility) + " } } ";
  }

  /**
   * The two bytes the tests read back as card number 12345.
   */
  static final String N12345 = "\\x30\\x39";

  /** Badge id per badge marker. */
  static Map<String, String> badges() {
    // Keyed by badge description, so two badges with one description would keep only the last; the
    // tests compare the whole map with Map.of, so any extra badge also fails them.
    Map<String, String> out = new TreeMap<>();
    for (BBadge b : TestStation.<BBadge>rows(BBadge.ORION_TYPE)) out.put(b.getBDescription(), b.getBadgeId());
    return out;
  }

  /**
   * Matches on the format id the badge references; null when no row matches, and the later
   * getFormat or getBitLength call then throws.
   */
  static BWiegandFormat formatOf(BBadge b) {
    for (BWiegandFormat wf : TestStation.<BWiegandFormat>rows(BWiegandFormat.ORION_TYPE)) {
      if (wf.getWiegandFormatId().equals(b.getWiegandFormat().getId())) return wf;
    }
    return null;
  }

  @Test
  void cardFormatsArePersistedAndFollowDeletesAndUpserts() throws Exception {
    TestStation st = new TestStation();
    st.apply(FORMATS);
    st.restart();
    st.apply(card(900, 100, N12345, null));
    // Only card 900 exists, so row 0 is its badge. Template 100 still resolves although FORMATS
    // was sent before the restart, and format 10 pins facility 12, giving "12-12345".
    BBadge b = TestStation.<BBadge>rows(BBadge.ORION_TYPE).get(0);
    assertEquals("12-12345", b.getBadgeId());
    BWiegandFormat wf = formatOf(b);
    // Layout 1 traced: P at parity positions 0 and 25, F for facility bits 1 to 8, N for
    // credential bits 9 to 24.
    assertEquals("PFFFFFFFFNNNNNNNNNNNNNNNNP", wf.getFormat());
    // One 26-char row per parity. The even one marks its bit 0 and sources 1 to 12. The odd one,
    // with mask '101', marks only sources 13 and 15 plus its bit 25, so a mask shorter than
    // src_len counts just its '1' places.
    assertEquals("EEEEEEEEEEEEE-------------" + "-------------O-O---------O", wf.getParity());

    // Template 101 goes with the delete_all, template 100 moves to format 20, and the new template
    // 103 names format 11, deleted in the same change.
    st.apply("cred_template_delete_all: true data_format_delete: 11"
        + " cred_template { unid: 100 data_format_unid: 20 } cred_template { unid: 103 data_format_unid: 11 }");
    st.restart();
    st.apply(card(900, 100, N12345, null) + card(901, 101, "\\x01", 5) + card(902, 103, "\\x02", 5));
    // Cards 901 and 902 resolve no format, and their expected ids are the bare numbers, without
    // the card's facility 5.
    assertEquals(Map.of("z9flex:cred=900", "12345", "z9flex:cred=901", "1", "z9flex:cred=902", "2"), badges());
    // Format 20 is laid out by layout 2, 34 bits.
    assertEquals(34, formatOf(badge(900)).getBitLength());
    // A card whose template resolves no layout falls back to the station's HID 26-bit format.
    assertEquals(AccessControlConst.HID26_UUID, badge(901).getWiegandFormat().getId());
    assertEquals(AccessControlConst.HID26_UUID, badge(902).getWiegandFormat().getId());
  }

  static BBadge badge(int credUnid) {
    for (BBadge b : TestStation.<BBadge>rows(BBadge.ORION_TYPE)) {
      if (b.getBDescription().equals("z9flex:cred=" + credUnid)) return b;
    }
    return null;
  }

  @Test
  void cardsBecomeBadges() throws Exception {
    TestStation st = new TestStation();
    OrionSession s = TestStation.session();
    // A badge with no z9 marker; none of the z9 deletes below may remove it.
    BBadge operator = new BBadge();
    operator.setCredential("777");
    operator.setFacilityCode("0");
    operator.setBDescription("operator badge");
    s.persist(operator);
    s.close();

    // Generic card 901 with facility 12 fits formats 10 and 11 (8-bit field, pinned 12 or
    // unpinned). It does not fit 13, which pins 300, nor 20, which has no facility field. Template
    // 999 is not stored, so 902 falls back to HID 26 with id "7".
    String log = TestStation.output(() -> st.apply(FORMATS + card(900, 100, N12345, null)
        + card(901, 200, "\\x30\\x3a", 12) + card(902, 999, "\\x07", null) + card(903, 100, "\\x08", null)
        + card(904, 100, "\\x09", null)));
    assertEquals(Map.of("z9flex:cred=900", "12-12345", "z9flex:cred=901#10", "12-12346",
        "z9flex:cred=902", "7", "z9flex:cred=903", "12-8", "z9flex:cred=904", "12-9",
        "operator badge", "777"), badges());
    // the generic card fans out to formats 10 and 11, whose badge ids collide: 11 is skipped
    assertTrue(log.contains("badge for cred unid=901 (card '12346', facility 12, format 26-bit (")
        && log.contains("COLLIDES: already held by a z9 badge of THIS cred (marker 'z9flex:cred=901#10')"), log);
    assertEquals(AccessControlConst.HID26_UUID, badge(902).getWiegandFormat().getId());

    // 903 is re-sent with only a PIN and 904 with no card_pin; both lose their badges, so a cred
    // without a card number keeps none.
    st.apply("cred_delete: 900 cred { unid: 903 cred_holder_unid: 42 card_pin { pin: '1234' } }"
        + " cred { unid: 904 cred_holder_unid: 42 }");
    assertEquals(Map.of("z9flex:cred=901#10", "12-12346", "z9flex:cred=902", "7", "operator badge", "777"),
        badges());
    // The operator badge survives; only marked badges go.
    st.apply("cred_delete_all: true");
    assertEquals(Map.of("operator badge", "777"), badges());
  }

  @Test
  void facilityRulesDecideTheBadge() throws Exception {
    TestStation st = new TestStation();
    // Template 101 uses format 11 (layout 1, no pin), 102 adds its own code 7, and 200 is generic,
    // so its badges get "#<format unid>" markers. For 914, 300 needs 9 bits, one more than layout
    // 1's facility field.
    st.apply(FORMATS + card(910, 101, N12345, null) + card(911, 102, N12345, null)
        + card(912, 102, "\\x30\\x3a", 0) + card(913, 100, "\\x30\\x3b", 13)
        + card(914, 200, "\\x30\\x3c", 300) + card(915, 200, "\\x30\\x3d", null)
        + card(916, 200, "\\x30\\x3e", 301));
    // 910: a facility field and no code anywhere; 911: the template's code; 912: the card's 0
    // wins; 913: the card's code over the pinned one; 914: 300 fits only the 16-bit field, which
    // pins it; 915: no facility fits only the format without a facility field; 916: 301 is not
    // the pinned 300.
    assertEquals(Map.of("z9flex:cred=911", "7-12345", "z9flex:cred=912", "0-12346",
        "z9flex:cred=913", "13-12347", "z9flex:cred=914#13", "300-12348",
        "z9flex:cred=915#20", "12349"), badges());
  }

  @Test
  void aGenericCardThatFitsNoFormatLosesItsBadge() throws Exception {
    TestStation st = new TestStation();
    // A generic card with no facility fits only format 20, the sole format without a facility
    // field.
    st.apply(FORMATS + card(920, 200, N12345, null));
    assertEquals(Map.of("z9flex:cred=920#20", "12345"), badges());
    // The number is now too wide for layout 2's 32-bit credential field, so the card fits no
    // format and its old "#20" badge is removed rather than kept.
    st.apply(card(920, 200, "\\x01\\x00\\x00\\x00\\x00", null));
    assertEquals(Map.of(), badges());
  }

  @Test
  void aReSentCardKeepsOnlyTheBadgesOfItsLatestWrite() throws Exception {
    TestStation st = new TestStation();
    st.apply(FORMATS + card(920, 200, N12345, null));
    // Same cred on template 100: the "#20" badge from the generic write is dropped and the plain
    // marker replaces it.
    st.apply(card(920, 100, N12345, null));
    assertEquals(Map.of("z9flex:cred=920", "12-12345"), badges());
    // 65536 is too wide for the 16-bit credential field, so the only badge is refused
    st.apply(card(920, 100, "\\x01\\x00\\x00", null));
    assertEquals(Map.of(), badges());
  }

  @Test
  void factoryResetClearsThePersistedFormats() throws Exception {
    TestStation st = new TestStation();
    st.apply(FORMATS);
    // The saved format bytes are cleared, so after the restart the store loads empty and template
    // 100 resolves nothing, hence the HID 26 fallback.
    OrionAccessStore.clearPersistedFormatStore();
    st.restart();
    st.apply(card(900, 100, N12345, null));
    assertEquals(AccessControlConst.HID26_UUID, badge(900).getWiegandFormat().getId());
  }
}
