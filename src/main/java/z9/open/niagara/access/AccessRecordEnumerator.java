package z9.open.niagara.access;

import java.util.Set;

/** Lists the z9 unids of the synced records on the station. */
public interface AccessRecordEnumerator {

  /** The z9 record types that can be enumerated. */
  enum RecordType { CRED, CRED_HOLDER, SCHED, PRIV, HOL }

  /** Unids of the synced records of {@code type} on the station. */
  Set<Integer> syncedUnids(RecordType type);
}
