/* Stand-in for the station framework (see README): a cursor over rows. */
package com.tridium.orion;

import java.util.List;
import javax.baja.sys.BObject;

/** A cursor over a snapshot of rows (copies). */
public class OrionCursor {
  private final List<? extends BObject> rows;
  private int at = -1;

  OrionCursor(List<? extends BObject> rows) { this.rows = rows; }

  /** Moves to the next row; false past the end. */
  public boolean next() { return ++at < rows.size(); }

  /** The current row. */
  public BObject get() { return rows.get(at); }

  /** Closes the cursor. */
  public void close() {
  }
}
