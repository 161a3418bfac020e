/*
 * Keys of the station records this module writes. A synthetic key packs a fixed marker, the
 * record type and the z9 unid into one UUID, so a key found on the station tells whether this
 * module wrote it and for which unid. Name-based keys of station objects use version 3 UUIDs,
 * whose version bits never match the marker.
 */
package z9.open.niagara.identity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Builds and reads the UUID keys of synced records. */
public final class SyncId {

  /** High 48 bits of every synthetic key ("z9flex"); the low 16 bits carry the type. */
  private static final long MARKER_HIGH = 0x7a39666c6578L << 16;
  /** High 32 bits of the least significant half ("sync"); the low 32 bits carry the unid. */
  private static final long MARKER_LOW = 0x73796e63L << 32;

  private SyncId() {}

  /** The key of the record of {@code type} for z9 unid {@code unid}. */
  public static UUID synthetic(SyncType type, int unid) {
    return new UUID(MARKER_HIGH | type.ordinal(), MARKER_LOW | (unid & 0xffffffffL));
  }

  /** The unid packed in a {@link #synthetic} key of {@code type}; -1 for any other key. */
  public static int unpackUnid(UUID key, SyncType type) {
    if (key == null || key.getMostSignificantBits() != (MARKER_HIGH | type.ordinal())
        || (key.getLeastSignificantBits() & 0xffffffff00000000L) != MARKER_LOW) return -1;
    return (int) key.getLeastSignificantBits();
  }

  /** A stable name-based key for a station object, such as a door's own threat group. */
  public static UUID forNiagaraObject(SyncType type, String niagaraId) {
    return UUID.nameUUIDFromBytes(("z9flex:" + type + ":" + niagaraId).getBytes(StandardCharsets.UTF_8));
  }
}
