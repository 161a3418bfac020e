/* Stand-in for the station framework (see README): a named logger printing to standard output. */
package javax.baja.log;

/** A named logger: prints {@code LEVEL [name] text} to standard output. */
public class Log {
  private final String name;

  private Log(String name) { this.name = name; }

  /** Logger of a name. */
  public static Log getLog(String name) { return new Log(name); }

  /** Logs a message. */
  public void message(String s) { print("MESSAGE", s, null); }

  /** Logs a warning. */
  public void warning(String s) { print("WARNING", s, null); }

  /** Logs an error. */
  public void error(String s) { print("ERROR", s, null); }

  /** Logs an error and its stack trace. */
  public void error(String s, Throwable t) { print("ERROR", s, t); }

  private void print(String level, String s, Throwable t) {
    System.out.println(level + " [" + name + "] " + s);
    if (t != null) t.printStackTrace(System.out);
  }
}
