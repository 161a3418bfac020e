/* Stand-in for the station framework (see README): a time of day. */
package javax.baja.sys;

/** A time of day. */
public final class BTime extends BSimple {
  private final int secs;

  private BTime(int secs) { this.secs = secs; }

  /** Time of day h:m:s (24:00:00 is the end of the day). */
  public static BTime make(int h, int m, int s) { return new BTime(h * 3600 + m * 60 + s); }

  /** Seconds since midnight. */
  public int getSecondOfDay() { return secs; }

  @Override public String toString() { return String.format("%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60); }
}
