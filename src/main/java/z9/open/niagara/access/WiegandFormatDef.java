package z9.open.niagara.access;

import java.math.BigInteger;
import java.util.List;

/** The bit layout of a Wiegand card format, as a downloaded data layout gives it. */
public final class WiegandFormatDef {

  /** One parity bit: its position, kind and the source bits it covers. */
  public static final class Parity {
    private final int position;
    private final boolean odd;
    private final int srcStart;
    private final int srcLen;
    private final String mask;

    /** Bit positions count from 0; {@code mask} has a '1' per counted source bit, null for all. */
    public Parity(int position, boolean odd, int srcStart, int srcLen, String mask) {
      this.position = position;
      this.odd = odd;
      this.srcStart = srcStart;
      this.srcLen = srcLen;
      this.mask = mask;
    }

    /** Position of the parity bit. */
    public int getPosition() { return position; }
    /** True for odd parity, false for even. */
    public boolean isOdd() { return odd; }
    /** First source bit. */
    public int getSrcStart() { return srcStart; }
    /** Number of source bits. */
    public int getSrcLen() { return srcLen; }
    /** Which source bits count, null for every one. */
    public String getMask() { return mask; }
  }

  private final int bitLength;
  private final int credentialStart;
  private final int credentialLength;
  private final int facilityStart;
  private final int facilityLength;
  private final List<Parity> parities;
  private final Integer pinnedFacility;

  /** A layout; {@code pinnedFacility} is the format's own facility code, null when none. */
  public WiegandFormatDef(int bitLength, int credentialStart, int credentialLength,
      int facilityStart, int facilityLength, List<Parity> parities, Integer pinnedFacility) {
    this.bitLength = bitLength;
    this.credentialStart = credentialStart;
    this.credentialLength = credentialLength;
    this.facilityStart = facilityStart;
    this.facilityLength = facilityLength;
    this.parities = List.copyOf(parities);
    this.pinnedFacility = pinnedFacility;
  }

  /** Total bits. */
  public int getBitLength() { return bitLength; }
  /** First credential bit. */
  public int getCredentialStart() { return credentialStart; }
  /** Credential bits. */
  public int getCredentialLength() { return credentialLength; }
  /** First facility bit. */
  public int getFacilityStart() { return facilityStart; }
  /** Facility bits, 0 when the format has no facility field. */
  public int getFacilityLength() { return facilityLength; }
  /** Number of parity bits. */
  public int getParityBits() { return parities.size(); }
  /** The format's own facility code, null when none. */
  public Integer getPinnedFacility() { return pinnedFacility; }
  /** The parity bits. */
  public List<Parity> getParities() { return parities; }

  /**
   * True when the decimal number is below 2^bits. A null credential fits (it is written as "0");
   * a value that is not a decimal number does not.
   */
  public static boolean credentialFits(String decimal, int bits) {
    if (decimal == null) return true;
    if (!decimal.matches("\\d+")) return false;
    return new BigInteger(decimal).bitLength() <= bits;
  }

  @Override
  public String toString() {
    return bitLength + "-bit (credential " + credentialStart + "+" + credentialLength
        + ", facility " + facilityStart + "+" + facilityLength + ", " + parities.size() + " parity"
        + (pinnedFacility != null ? ", facility code " + pinnedFacility : "") + ")";
  }
}
