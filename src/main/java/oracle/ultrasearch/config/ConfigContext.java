/*
 * Holds the state of one configuration run: init parses a command line into named parameters and
 * an ordered list of actions, and the other methods read those parameters, so init must run before
 * getParam, peekParam, dlog or the connection methods find anything. Logging goes to standard
 * output, with dlog gated on -debug and process output copied line by line. Messages come from a
 * resource bundle with their id put in front. Database connections are opened through
 * DriverManager with a thin URL built from db_conn_str, either as dba_user or as a given login.
 */
package oracle.ultrasearch.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.security.SecureRandom;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ResourceBundle;

/**
 * Class ConfigContext - the parameters of one run, its log and its
 * database connections
 */

public class ConfigContext {

  // Class variables

  public static final String s_lPS = File.pathSeparator;

  /**
   * Loaded when the class initializes, so a missing bundle makes the class itself fail to load
   * rather than a single msg call.
   */
  private static final ResourceBundle s_msgs =
    ResourceBundle.getBundle("oracle.ultrasearch.config.USConfigMsg");

  /**
   * One generator shared by every genRandomString call.
   */
  private static final SecureRandom s_random = new SecureRandom();

  // Instance variables

  public final String m_FS = File.separator;

  /**
   * Every -action value in command-line order, duplicates kept, while m_params only holds the last
   * one.
   */
  public LinkedList m_actions = new LinkedList();

  /**
   * A name given twice keeps only its later value, because put overwrites.
   */
  private HashMap m_params = new HashMap();


  /**
   * init - reads the command line: -name value pairs, -action may repeat
   */
  public void init(Reader r) throws IOException
  {
    StreamTokenizer st = new StreamTokenizer(r);
    // After resetSyntax nothing is quoted or a comment: characters 33 to 255 form words and 0 to
    // 32 split them, so a value can never contain a space. Example: "-oh /x -action a -action b"
    // gives oh=/x, action=b and m_actions [a, b].
    st.resetSyntax();
    st.wordChars(33, 255);
    st.whitespaceChars(0, 32);

    String name = null;
    while (st.nextToken() != StreamTokenizer.TT_EOF)
    {
      // Any token starting with "-" is taken as a name, so a value cannot begin with "-".
      if ( st.sval.startsWith("-") )
      {
        name = st.sval.substring(1);
        // Stores "" at once so a flag with no value, such as -debug, still counts as given to
        // peekParam.
        put(name, "");
      }
      else if ( name == null )
        throw new USCAException("Unexpected value:  " + st.sval);
      else
      {
        if ( name.equals("action") )
          m_actions.add(st.sval);
        put(name, st.sval);
        // Clearing the name makes a second value in a row throw instead of being taken silently.
        name = null;
      }
    }
  }

  /**
   * getParam - value of a parameter that must be given
   */
  public String getParam(String name)
  {
    // Throws the unchecked USCAException, so callers need no throws clause and a missing parameter
    // ends the run unless caught.
    String value = peekParam(name);
    if ( value == null )
      throw new USCAException("Missing parameter:  -" + name);
    return value;
  }

  /**
   * peekParam - value of a parameter, null when it is not given
   */
  public String peekParam(String name)
  {
    return (String) m_params.get(name);
  }

  /**
   * put - sets a parameter
   */
  public void put(String name, String value)
  {
    m_params.put(name, value);
  }

  /**
   * log - writes a line to the log
   */
  public void log(String msg)
  {
    System.out.println(msg);
  }

  /**
   * log - writes an exception and its causes to the log
   */
  public void log(Throwable e)
  {
    log(e.toString());
    // Walks the whole cause chain, one indented line per cause, until getCause returns null.
    for (Throwable t = e.getCause(); t != null; t = t.getCause())
      log("  caused by: " + t);
  }

  /**
   * log - copies the output and error output of a process to the log
   */
  public void log(Process p) throws IOException
  {
    // Standard output is read to its end before error output, so the two streams appear as two
    // blocks in the log, not interleaved.
    InputStream[] streams = { p.getInputStream(), p.getErrorStream() };
    for (int i = 0; i < streams.length; i++)
    {
      BufferedReader in =
        new BufferedReader(new InputStreamReader(streams[i]));
      String line;
      while ((line = in.readLine()) != null)
        log(line);
      in.close();
    }
  }

  /**
   * dlog - writes a line to the log when -debug is given
   */
  public void dlog(String msg)
  {
    // Any value, even the "" a bare -debug stores, turns debug lines on.
    if ( peekParam("debug") != null )
      log(msg);
  }

  /**
   * msg - the message of the given id
   */
  public static String msg(String id)
  {
    return msg(id, null);
  }

  /**
   * msg - the message of the given id, with its argument
   */
  public static String msg(String id, String arg)
  {
    // The id comes first, then the pattern with {0} replaced by arg; msg(id) passes null as arg.
    // An unknown id makes getString throw MissingResourceException.
    return id + ": " +
      MessageFormat.format(s_msgs.getString(id), new Object[] { arg });
  }

  /**
   * genRandomString - random letters and digits, a letter first
   */
  public static String genRandomString(int n)
  {
    String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
    StringBuffer buff = new StringBuffer(n);
    for (int i = 0; i < n; i++)
      buff.append(chars.charAt(s_random.nextInt(i == 0 ? 26 : 36)));
    return buff.toString();
  }

  /**
   * getJConn - connects as dba_user; null, with the reason logged, on failure
   */
  public Connection getJConn()
  {
    try
    {
      // Only SQLException becomes null here; a missing dba_user or dba_passwd still throws
      // USCAException out of this method.
      return getJConn(getParam("dba_user"), getParam("dba_passwd"));
    }
    catch (SQLException e)
    {
      log("Cannot connect to the database:  " + e);
      return null;
    }
  }

  /**
   * getJConn - connects as the given user
   */
  public Connection getJConn(String user, String passwd) throws SQLException
  {
    // db_conn_str is appended as it stands, for example "@localhost:1521:orcl" gives
    // "jdbc:oracle:thin:@localhost:1521:orcl".
    return DriverManager.getConnection(
        "jdbc:oracle:thin:" + getParam("db_conn_str"), user, passwd);
  }

  /**
   * resetDBUser - gives a database user a new password, as dba_user
   */
  public void resetDBUser(String user, String passwd) throws SQLException
  {
    Connection c = getJConn(getParam("dba_user"), getParam("dba_passwd"));
    try
    {
      // User and password travel as bind values and are quoted by DBMS_ASSERT.ENQUOTE_NAME before
      // the dynamic ALTER USER; the FALSE argument keeps the password's case instead of
      // upper-casing it.
      CallableStatement s = c.prepareCall(
          "BEGIN EXECUTE IMMEDIATE 'ALTER USER ' || "
          + "DBMS_ASSERT.ENQUOTE_NAME(?) || ' IDENTIFIED BY ' || "
          + "DBMS_ASSERT.ENQUOTE_NAME(?, FALSE); END;");
      s.setString(1, user);
      s.setString(2, passwd);
      s.executeQuery();
      s.close();
    }
    finally
    {
      // The dba connection is closed even when the ALTER USER call throws.
      c.close();
    }
  }

} // class
