/* Stand-in for the station framework (see README): a database failure. */
package com.tridium.orion;

/** A database failure. */
public class OrionException extends RuntimeException {
  /** A failure with a message. */
  public OrionException(String message) { super(message); }
}
