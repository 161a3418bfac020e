package z9.open.niagara.store;

/** Maps a synced device's z9 unid to a door of this station. */
public interface DoorResolver {

  /**
   * The door's id, {@code <stationName>/<reader assignment>}, or null when the device is not a door
   * on this station.
   */
  String niagaraIdForUnid(int deviceUnid);
}
