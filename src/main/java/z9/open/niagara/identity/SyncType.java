package z9.open.niagara.identity;

/** The kinds of record this module keys with a {@link SyncId}. */
public enum SyncType {
  CRED_HOLDER,
  SCHED,
  ACCESS_RIGHT_ELEMENT,
  PERSONAL_ACCESS,
  PRIV_ANCHOR,
  SCHEDULED_UNLOCK,
  THREAT_GROUP
}
