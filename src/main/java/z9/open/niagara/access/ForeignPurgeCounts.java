package z9.open.niagara.access;

/** What one foreign-record purge removed. */
public final class ForeignPurgeCounts {

  /** Nothing removed. */
  public static final ForeignPurgeCounts NONE = new ForeignPurgeCounts(0, 0, 0, 0, 0);

  /** Persons removed. */
  public final int persons;
  /** Badges removed. */
  public final int badges;
  /** Access rights removed. */
  public final int rights;
  /** Card formats removed. */
  public final int formats;
  /** Links cut from door strikes. */
  public final int strikeLinks;

  /** Counts in the order persons, badges, rights, formats, strike links. */
  public ForeignPurgeCounts(int persons, int badges, int rights, int formats, int strikeLinks) {
    this.persons = persons;
    this.badges = badges;
    this.rights = rights;
    this.formats = formats;
    this.strikeLinks = strikeLinks;
  }

  @Override
  public String toString() {
    return persons + " person(s), " + badges + " badge(s), " + rights + " access right(s), "
        + formats + " card format(s), " + strikeLinks + " strike link(s)";
  }
}
