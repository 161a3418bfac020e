/* Stand-in for the station framework (see README): a session on an in-memory database. */
package com.tridium.orion;

import com.tridium.orion.sql.PropertyValue;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Property;

/**
 * A session on an in-memory database (tables of rows). Rows are stored and handed out as copies.
 * A row's identity is its key values, or for a table without keys its hidden row id.
 */
public class OrionSession {
  private static long rowIds;
  private final Map<OrionType, List<BOrionObject>> db;

  /** Session on the tables of a database. */
  public OrionSession(Map<OrionType, List<BOrionObject>> db) { this.db = db; }

  private List<BOrionObject> rows(OrionType t) { return db.computeIfAbsent(t, k -> new ArrayList<>()); }

  /** Cursor over a snapshot of all rows of a table. */
  public OrionCursor scan(OrionType t) { return select(t, null); }

  /** Cursor over a snapshot of the rows meeting a condition. */
  public OrionCursor select(OrionType t, PropertyValue where) {
    List<BOrionObject> out = new ArrayList<>();
    for (BOrionObject r : rows(t)) if (where == null || where.matches(r)) out.add(r.copy());
    return new OrionCursor(out);
  }

  /** The row whose (first) key equals key, or null. */
  public BObject read(OrionType t, BSimple key) {
    for (BOrionObject r : rows(t)) if (key.equals(r.get(r.props(BOrionObject.KEY).get(0)))) return r.copy();
    return null;
  }

  /**
   * Inserts or updates a row. A new row (not read from the database) with several keys that
   * already stand fails; so does a UNIQUE value held by another row.
   */
  public void persist(BIOrionObject obj) {
    BOrionObject o = (BOrionObject) obj;
    o.beforePersist(this);
    List<BOrionObject> rows = rows(o.getOrionType());
    Object id = o.identity();
    int at = -1;
    for (int i = 0; i < rows.size(); i++) if (rows.get(i).identity().equals(id)) at = i;
    if (at >= 0 && o.rowId == 0 && o.props(BOrionObject.KEY).size() > 1)
      throw new OrionException("Keys cannot be modified: " + o.getOrionType() + " " + id + " already exists");
    for (Property p : o.props(BOrionObject.UNIQUE)) {
      for (int i = 0; i < rows.size(); i++) {
        if (i != at && rows.get(i).get(p).equals(o.get(p)))
          throw new OrionException("unique constraint violated: " + o.getOrionType() + "." + p + " '" + o.get(p) + "' exists");
      }
    }
    o.rowId = at >= 0 ? rows.get(at).rowId : ++rowIds;
    if (at >= 0) rows.set(at, o.copy());
    else rows.add(o.copy());
  }

  /** Deletes the row with the same identity, and the rows keyed by a reference to it. */
  public void delete(BIOrionObject obj) {
    BOrionObject o = (BOrionObject) obj;
    Object id = o.identity();
    rows(o.getOrionType()).removeIf(r -> r.identity().equals(id));
    if (o.props(BOrionObject.KEY).size() != 1) return;
    BRef ref = BRef.make(o);
    for (List<BOrionObject> t : db.values()) {
      t.removeIf(r -> {
        for (Property p : r.props(BOrionObject.KEY)) if (ref.equals(r.get(p))) return true;
        return false;
      });
    }
  }

  /** Closes the session. */
  public void close() {
  }
}
