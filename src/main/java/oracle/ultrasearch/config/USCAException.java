/*
 * Unchecked failure of a configuration step, so parse and parameter errors propagate without
 * throws clauses; the constructors pass message and cause straight to RuntimeException.
 */
package oracle.ultrasearch.config;

/**
 * Class USCAException - failure of the configuration assistant (unchecked)
 */

public class USCAException extends RuntimeException {

  /**
   * USCAException - with a message
   */
  public USCAException(String msg)
  {
    super(msg);
  }

  /**
   * USCAException - wraps a cause
   */
  public USCAException(Throwable cause)
  {
    super(cause);
  }

  /**
   * USCAException - with a message and a cause
   */
  public USCAException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

} // class
