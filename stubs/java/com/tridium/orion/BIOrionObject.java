/* Stand-in for the station framework (see README): a database row. */
package com.tridium.orion;

/** A database row. */
public interface BIOrionObject {
  /** The row's table. */
  OrionType getOrionType();
}
