/* Stand-in for the station framework (see README): a change-of-value history on a point. */
package javax.baja.history.ext;

import javax.baja.history.BHistoryConfig;
import javax.baja.sys.BComponent;

/** A change-of-value history on a boolean point (holds its settings; records nothing). */
public class BBooleanCovHistoryExt extends BComponent {
  private boolean enabled;
  private BHistoryConfig config;

  /** Enables or disables the history. */
  public void setEnabled(boolean b) { enabled = b; }

  /** Sets the history configuration. */
  public void setHistoryConfig(BHistoryConfig c) { config = c; }
}
