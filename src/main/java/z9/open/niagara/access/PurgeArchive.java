/*
 * Collects access-control records into six CSV tables, which are filled through the accessor
 * methods and Table.add, and packs them into one zip byte array. toZip writes a caller-given
 * summary entry and then each table in the fixed order returned by tables(). fingerprint hashes
 * the same rendered CSVs in the same order, so identical records always give the same fingerprint,
 * and fileName and isArchiveOf build and match archive names around it. All CSV text goes through
 * csvField, which quotes fields and neutralizes formulas, after Table.toCsv has added the digit
 * escape.
 */
package z9.open.niagara.access;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The content of a foreign-records archive zip: one CSV per record type plus a
 * {@code summary.txt} supplied by the caller.
 *
 * <p>Two on-disk details:
 * <ul>
 *   <li>Line endings are CRLF, the RFC 4180 convention.</li>
 *   <li>In the columns a table marks as text, all-digit cells carry Excel's
 *       text escape -- a leading single quote ({@code '09876}) -- so leading
 *       zeroes survive. Only all-digit cells carry it; other values and empty
 *       fields stay clean.</li>
 * </ul>
 */
public final class PurgeArchive {

  public static final String PERSONS = "persons.csv";
  public static final String BADGES = "badges.csv";
  public static final String ACCESS_RIGHTS = "access-rights.csv";
  public static final String GRANTS = "grants.csv";
  public static final String CARD_FORMATS = "card-formats.csv";
  public static final String STRIKE_LINKS = "strike-links.csv";

  /**
   * The foreign-records archive name for one snapshot:
   * {@code foreign-records-<utcStamp>-<fingerprint>.zip}.
   */
  public static String fileName(String utcStamp, String fingerprint) {
    return "foreign-records-" + utcStamp + "-" + fingerprint + ".zip";
  }

  /**
   * Does {@code fileName} name the archive of a given snapshot fingerprint
   * (any stamp)?
   */
  public static boolean isArchiveOf(String fileName, String fingerprint) {
    // Only the prefix and the "-fingerprint.zip" suffix are checked, so any stamp matches:
    // "foreign-records-S-ab12.zip" is the archive of "ab12" for any S.
    return fileName.startsWith("foreign-records-") && fileName.endsWith("-" + fingerprint + ".zip");
  }

  /** A CSV file: header plus rows; all-digit cells of the text columns are written as text. */
  public static final class Table {
    private final String fileName;
    private final String[] header;
    private final List<String[]> rows = new ArrayList<>();
    /**
     * One flag per header position, set when that header name appears among the constructor's text
     * columns.
     */
    private final boolean[] digitsAsText;

    Table(String fileName, String[] header, String... textColumns) {
      this.fileName = fileName;
      this.header = header;
      this.digitsAsText = new boolean[header.length];
      List<String> text = Arrays.asList(textColumns);
      // Matching is by header name, so a text column name that is not in the header flags nothing.
      for (int i = 0; i < header.length; i++) digitsAsText[i] = text.contains(header[i]);
    }

    /** Add one row; values line up with the header positionally. */
    public void add(String... values) {
      // A row of the wrong width is rejected before it is stored, so every stored row lines up
      // with digitsAsText. Null values are accepted and are written as empty fields.
      if (values.length != header.length)
        throw new IllegalArgumentException(fileName + ": " + values.length
            + " values for " + header.length + " columns");
      rows.add(values);
    }

    public String fileName() { return fileName; }
    public List<String[]> rows() { return Collections.unmodifiableList(rows); }

    /** Header row + all rows, CRLF terminated, RFC 4180 quoted. */
    String toCsv() {
      StringBuilder sb = new StringBuilder();
      appendRow(sb, header);
      for (String[] r : rows) {
        // Excel-escape a COPY -- the stored row keeps the real value.
        String[] out = r.clone();
        for (int i = 0; i < out.length; i++)
          if (digitsAsText[i] && out[i] != null && out[i].matches("\\d+"))
            out[i] = "'" + out[i];
        appendRow(sb, out);
      }
      return sb.toString();
    }
  }

  /** Where the archive gets written. */
  public interface Sink {
    /** Write the file and return a reference to it; throws on I/O failure. */
    String write(String fileName, byte[] content) throws java.io.IOException;
    /** Does this sink hold an entry under this name? */
    boolean holds(String stampNamedFile);
  }

  // One table per record type; the listed trailing columns are written as text.
  private final Table persons = new Table(PERSONS,
      new String[] {"personId", "firstName", "middleInitial", "lastName",
          "employeeId", "department", "pin"},
      "employeeId", "pin");
  private final Table badges = new Table(BADGES,
      new String[] {"badgeId", "credential", "facilityCode", "description", "status",
          "ownerPersonId", "wiegandFormatId", "issueDate", "expirationDate"},
      "badgeId", "credential");
  private final Table rights = new Table(ACCESS_RIGHTS,
      new String[] {"accessRightId", "name", "description", "scheduleId"});
  private final Table grants = new Table(GRANTS,
      new String[] {"personId", "personName", "accessRightId", "accessRightName",
          "startDate", "endDate"});
  private final Table formats = new Table(CARD_FORMATS,
      new String[] {"wiegandFormatId", "name", "bitLength", "credentialStart",
          "credentialLength", "facilityStart", "facilityLength", "parityBits",
          "format", "parity", "facilityCode"});
  private final Table strikeLinks = new Table(STRIKE_LINKS,
      new String[] {"strike", "linkName", "sourceOrd", "sourceSlot", "targetSlot"});

  public Table persons() { return persons; }
  public Table badges() { return badges; }
  public Table rights() { return rights; }
  public Table grants() { return grants; }
  public Table formats() { return formats; }
  public Table strikeLinks() { return strikeLinks; }

  /** Table order is zip entry order -- persons before the rest. */
  private List<Table> tables() {
    List<Table> all = new ArrayList<>();
    all.add(persons); all.add(badges); all.add(rights);
    // fingerprint and counts also use this list, so changing its order changes every fingerprint.
    all.add(grants); all.add(formats); all.add(strikeLinks);
    return all;
  }

  /** The archive zip: {@code summary.txt} first, then the six CSVs. */
  public byte[] toZip(String summary) throws java.io.IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The zip stream writes straight into the in-memory buffer.
    ZipOutputStream zip = new ZipOutputStream(bytes);
    try {
      putEntry(zip, "summary.txt", summary);
      for (Table t : tables()) putEntry(zip, t.fileName, t.toCsv());
    } finally {
      // Closing finishes the last entry and writes the zip's central directory. The bytes are read
      // only after that, so the returned array is a complete archive even though the stream is
      // also closed when an exception is thrown.
      zip.close();
    }
    return bytes.toByteArray();
  }

  /**
   * Snapshot fingerprint: the first eight bytes (sixteen hex digits) of SHA-256
   * over all six CSVs. Deterministic given the records.
   */
  public String fingerprint() {
    try {
      java.security.MessageDigest md =
          java.security.MessageDigest.getInstance("SHA-256");
      // The hash covers the rendered text, including headers and the digit escapes. The same
      // records added in a different row order give a different fingerprint.
      for (Table t : tables()) md.update(t.toCsv().getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      byte[] digest = md.digest();
      // The mask turns the signed byte into 0 to 255, and %02x pads it, so byte -1 gives "ff" and
      // byte 10 gives "0a". Eight bytes always give sixteen characters.
      for (int i = 0; i < 8; i++) hex.append(String.format("%02x", digest[i] & 0xff));
      return hex.toString();
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Row count per file. */
  public String counts() {
    StringBuilder sb = new StringBuilder();
    for (Table t : tables())
      sb.append(t.fileName).append(": ").append(t.rows.size()).append('\n');
    return sb.toString();
  }

  private static void putEntry(ZipOutputStream zip, String name, String text)
      throws java.io.IOException {
    zip.putNextEntry(new ZipEntry(name));
    // Each entry is UTF-8 encoded text.
    zip.write(text.getBytes(StandardCharsets.UTF_8));
    zip.closeEntry();
  }

  private static void appendRow(StringBuilder sb, String[] values) {
    for (int i = 0; i < values.length; i++) {
      if (i > 0) sb.append(',');
      sb.append(csvField(values[i]));
    }
    // The CRLF comes after the last field, so each row, including the last one, ends with a line
    // break.
    sb.append("\r\n");
  }

  /** RFC 4180 quoting -- null emits empty; quote/comma/line-break escape. */
  static String csvField(String v) {
    if (v == null) return "";
    // Spreadsheet formula neutralization: a leading =/+/-/@ must never
    // evaluate when the file is opened in a spreadsheet, so it gets a quote prefix.
    String s = v;
    // The empty check guards charAt. The prefix is added before the quoting test, so "=A1,B1"
    // becomes "'=A1,B1" and is then quoted because of its comma. A value that the digit escape
    // already starts with ' is not changed here.
    if (!s.isEmpty() && "=+-@".indexOf(s.charAt(0)) >= 0) s = "'" + s;
    if (s.indexOf(',') < 0 && s.indexOf('"') < 0
        && s.indexOf('\r') < 0 && s.indexOf('\n') < 0) return s;
    // Inner quotes are doubled, so a"b is written as "a""b".
    return '"' + s.replace("\"", "\"\"") + '"';
  }
}
