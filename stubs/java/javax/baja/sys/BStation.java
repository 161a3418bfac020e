/* Stand-in for the station framework (see README): the root component of a station. */
package javax.baja.sys;

/** The root component of a station. */
public class BStation extends BComponent {
  private final String name;

  /** A new empty station. */
  public BStation(String stationName) { name = stationName; }

  /** Station name. */
  public String getStationName() { return name; }
}
