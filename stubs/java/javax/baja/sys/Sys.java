/* Stand-in for the station framework (see README): the running station. */
package javax.baja.sys;

import java.io.File;

/** The running station. */
public final class Sys {
  private static BStation station;

  private Sys() {}

  /** The station root, or null. */
  public static BStation getStation() { return station; }

  /** Installs a station, replacing any previous one. */
  public static void setStation(BStation s) { station = s; }

  /** The first component of the type on the station tree (depth first), or null. */
  public static BComponent getService(Type t) { return station == null ? null : find(station, t); }

  /** Station folder: system property station.home, else ./station. */
  public static File getStationHome() {
    String h = System.getProperty("station.home");
    return h != null ? new File(h) : new File(System.getProperty("user.dir"), "station");
  }

  private static BComponent find(BComponent c, Type t) {
    for (BComponent k : c.getChildren(BComponent.class)) {
      BComponent f = t.is(k) ? k : find(k, t);
      if (f != null) return f;
    }
    return null;
  }
}
