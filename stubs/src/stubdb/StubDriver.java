/*
 * Stand-in for the Oracle database behind jdbc:oracle:thin: URLs, with only
 * the calls the configuration assistant makes. Its data is the properties
 * file named by the system property stubdb (seed: stubs/db.properties):
 * user.<name>=<password> logins, version, subscriber. It writes back what
 * wk_adm.set_oid_context, wk_adm.grant_sysadmin and ALTER USER change, and
 * refuses a wrong password and any statement it does not know.
 */
package stubdb;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class StubDriver implements Driver, InvocationHandler {

  private static final String[] s_known = { "wk_util.get_version",
    "wk_ldap.get_default_subscriber_dn", "wk_adm.set_oid_context",
    "wk_adm.grant_sysadmin", "ALTER USER" };

  static
  {
    try
    {
      DriverManager.registerDriver(new StubDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  private Properties m_data   = null;

  private String     m_sql    = null;

  private String[]   m_params = new String[4];

  public boolean acceptsURL(String url)
  {
    return url.startsWith("jdbc:oracle:thin:");
  }

  /**
   * Everything after jdbc:oracle:thin: is ignored here, whereas the Oracle thin driver connects to
   * the host, port and service the URL names.
   */
  public Connection connect(String url, Properties info) throws SQLException
  {
    if ( !acceptsURL(url) )
      return null;
    StubDriver c = new StubDriver();
    c.m_data = new Properties();
    try
    {
      c.m_data.load(new FileInputStream(System.getProperty("stubdb")));
    }
    catch (Exception e)
    {
      throw new SQLException("stub database: " + e, e);
    }
    String user = info.getProperty("user", "").toLowerCase();
    String passwd = c.m_data.getProperty("user." + user);
    if ( passwd == null || !passwd.equals(info.getProperty("password")) )
      throw new SQLException(
          "ORA-01017: invalid username/password; logon denied", "72000", 1017);
    return (Connection) proxy(Connection.class, c);
  }

  private static Object proxy(Class type, InvocationHandler h)
  {
    return Proxy.newProxyInstance(StubDriver.class.getClassLoader(),
                                  new Class[] { type }, h);
  }

  /**
   * invoke - the calls on a connection (m_sql null), a statement or its
   * result set (m_params null)
   */
  public Object invoke(Object proxy, Method m, Object[] args) throws Exception
  {
    String name = m.getName();
    if ( name.startsWith("prepare") )
    {
      StubDriver s = new StubDriver();
      s.m_data = m_data;
      s.m_sql = (String) args[0];
      for (int i = 0; i < s_known.length; i++)
        if ( s.m_sql.contains(s_known[i]) )
          return proxy(CallableStatement.class, s);
      throw new SQLException("ORA-00900: invalid SQL statement: " + s.m_sql);
    }
    // Only prepare*, set*, next, getString, executeQuery, close, commit and registerOutParameter
    // are answered; any other call throws SQLFeatureNotSupportedException, where a real Oracle
    // connection or statement supports it.
    if ( name.startsWith("set") )
      m_params[(Integer) args[0]] = name.equals("setNull") ? null : "" + args[1];
    else if ( name.equals("next") )
    {
      boolean first = m_params != null;
      m_params = null;
      return first;
    }
    else if ( name.equals("getString") && m_params == null )
      return m_data.getProperty("version");
    else if ( name.equals("getString") )
      return m_params[(Integer) args[0]];
    else if ( name.equals("executeQuery") )
      return execute();
    else if ( !name.equals("close") && !name.equals("commit")
              && !name.equals("registerOutParameter") )
      throw new SQLFeatureNotSupportedException(name);
    return null;
  }

  private ResultSet execute() throws Exception
  {
    if ( m_sql.contains("get_version") )
    {
      StubDriver r = new StubDriver();
      r.m_data = m_data;
      return (ResultSet) proxy(ResultSet.class, r);
    }
    if ( m_sql.contains("get_default_subscriber_dn") )
    {
      m_params[1] = m_data.getProperty("subscriber");
      return null;
    }
    if ( m_sql.contains("set_oid_context") )
      m_data.setProperty("oid_context", m_params[1] + "; " + m_params[2]);
    else if ( m_sql.contains("grant_sysadmin") )
      m_data.setProperty("sysadmin." + m_params[1],
                         m_params[2] + "; " + m_params[3]);
    else
      m_data.setProperty("user." + m_params[1].toLowerCase(), m_params[2]);
    FileOutputStream out = new FileOutputStream(System.getProperty("stubdb"));
    m_data.store(out, "stub database");
    out.close();
    return null;
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger()
  {
    return Logger.getLogger("stubdb");
  }

} // class
