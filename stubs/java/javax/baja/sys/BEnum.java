/* Stand-in for the station framework (see README): base of the enum values. */
package javax.baja.sys;

/** An enum value: ordinal and tag. */
public abstract class BEnum extends BSimple {
  private final int ordinal;
  private final String tag;

  /** An enum value. */
  protected BEnum(int ordinal, String tag) {
    this.ordinal = ordinal;
    this.tag = tag;
  }

  /** Ordinal. */
  public int getOrdinal() { return ordinal; }

  /** Tag. */
  public String getTag() { return tag; }

  @Override public String toString() { return tag; }
}
