/*
 * Builds the directory names of the product, midtier and backend entries and writes or deletes
 * them over JNDI LDAP, binding with the oid_* parameters of the shared ConfigContext. The product
 * name sits under the subscriber once setSubscriber has been called, and every other name is built
 * on it, so the subscriber must be set before any name is asked for. store and remove each open
 * their own connection through connect and close it when done. The public install, deinstall and
 * subscriber methods just pair a name with container attributes and hand them to store or remove.
 */
package oracle.ultrasearch.config;

import java.net.InetAddress;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Class OIDConfig - the Ultra Search entries in the Oracle Internet
 * Directory
 */

public class OIDConfig {

  // Class variables

  public static final String s_product =
    "cn=UltraSearch,cn=Products,cn=OracleContext";

  // Instance variables

  private ConfigContext m_cfgCtx     = null;

  /**
   * Null keeps the product entry at s_product itself.
   */
  private String        m_subscriber = null;


  /**
   * OIDConfig - works with the OID login of the given context
   */
  public OIDConfig(ConfigContext ctx)
  {
    m_cfgCtx = ctx;
  }

  /**
   * setSubscriber - puts the product entry under the given subscriber
   */
  public void setSubscriber(String dn)
  {
    m_subscriber = dn;
  }

  /**
   * getProductDN - the product entry, under the subscriber when one is set
   */
  public String getProductDN()
  {
    // Example: subscriber "dc=example,dc=com" gives
    // "cn=UltraSearch,cn=Products,cn=OracleContext,dc=example,dc=com".
    return (m_subscriber == null) ? s_product : s_product + "," + m_subscriber;
  }

  /**
   * getMidtierDN - the entry of this host's midtier
   */
  public String getMidtierDN() throws Exception
  {
    // escapeValue backslash-escapes characters that are special in a name, such as commas, so the
    // host name stays one RDN; host "node1" gives "cn=node1,cn=Midtiers,cn=UltraSearch,...".
    return "cn=" + Rdn.escapeValue(InetAddress.getLocalHost().getHostName())
      + ",cn=Midtiers," + getProductDN();
  }

  /**
   * getBackendDN - the entry of the backend db_conn_str
   */
  public String getBackendDN()
  {
    // Escaped as in getMidtierDN; db_conn_str "@localhost:1521:orcl" gives
    // "cn=@localhost:1521:orcl,cn=Backends,cn=UltraSearch,...".
    return "cn=" + Rdn.escapeValue(m_cfgCtx.getParam("db_conn_str"))
      + ",cn=Backends," + getProductDN();
  }

  /**
   * connect - binds to OID as oid_user_dn
   */
  public DirContext connect() throws NamingException
  {
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, "ldap://" + m_cfgCtx.getParam("oid_host")
            + ":" + m_cfgCtx.getParam("oid_port"));
    env.put(Context.SECURITY_PRINCIPAL, m_cfgCtx.getParam("oid_user_dn"));
    env.put(Context.SECURITY_CREDENTIALS, m_cfgCtx.getParam("oid_passwd"));
    return new InitialDirContext(env);
  }

  /**
   * store - creates an entry, and the product entry and containers above
   * it when missing, or replaces the attributes of an existing one
   */
  void store(String dn, Attributes attrs) throws NamingException
  {
    LdapName name = new LdapName(dn);
    DirContext ctx = connect();
    try
    {
      // LdapName counts RDNs from the right, so getPrefix(i) is the rightmost i of them. For a
      // midtier name (5 RDNs) under a product name of 3, i runs 3, 4, 5: the product entry,
      // cn=Midtiers, then the target. Entries above the product entry are never created and must
      // already exist.
      for (int i = new LdapName(getProductDN()).size(); i <= name.size(); i++)
      {
        try
        {
          // Every level above the target gets plain container attributes; only the last level gets
          // attrs.
          ctx.createSubcontext(name.getPrefix(i),
                               (i < name.size()) ? container() : attrs);
        }
        catch (NameAlreadyBoundException e)
        {
          // An existing intermediate entry is left as it is; an existing target gets only the
          // attributes in attrs replaced, and its other attributes stay.
          if ( i == name.size() )
            ctx.modifyAttributes(name, DirContext.REPLACE_ATTRIBUTE, attrs);
        }
      }
      m_cfgCtx.log("... OID entry stored: " + dn);
    }
    finally
    {
      ctx.close();
    }
  }

  /**
   * remove - deletes an entry
   */
  private void remove(String dn) throws NamingException
  {
    DirContext ctx = connect();
    try
    {
      // Deletes this one entry only; LDAP refuses to delete an entry that still has children.
      ctx.destroySubcontext(new LdapName(dn));
      m_cfgCtx.log("... OID entry removed: " + dn);
    }
    finally
    {
      ctx.close();
    }
  }

  /**
   * container - the attributes of a container entry
   */
  static Attributes container()
  {
    // The true flag makes attribute ids case-insensitive. A new object each call, so callers can
    // add their own attributes to it.
    return new BasicAttributes("objectClass", "orclContainer", true);
  }

  /**
   * midtierInstall - registers this midtier with its Oracle home
   */
  public void midtierInstall() throws Exception
  {
    Attributes attrs = container();
    attrs.put("orclOracleHome", m_cfgCtx.getParam("oh"));
    store(getMidtierDN(), attrs);
  }

  /**
   * deinstallMidtier - unregisters this midtier
   */
  public void deinstallMidtier() throws Exception
  {
    remove(getMidtierDN());
  }

  /**
   * createBackendEntries - registers the backend with its connect string,
   * and the wkproxy password when the context holds one
   */
  public void createBackendEntries() throws Exception
  {
    Attributes attrs = container();
    attrs.put("orclNetDescString", m_cfgCtx.getParam("db_conn_str"));
    // Without wkproxy_passwd no userPassword is sent, and since store only replaces the attributes
    // given, a password already on the entry is kept.
    if ( m_cfgCtx.peekParam("wkproxy_passwd") != null )
      attrs.put("userPassword", m_cfgCtx.peekParam("wkproxy_passwd"));
    store(getBackendDN(), attrs);
  }

  /**
   * deinstallBackend - unregisters the backend
   */
  public void deinstallBackend() throws Exception
  {
    remove(getBackendDN());
  }

  /**
   * upgradeBackendEntries - adds the backend entry, or brings it up to date
   */
  public void upgradeBackendEntries() throws Exception
  {
    // Same as creating, because store updates an entry that already exists.
    createBackendEntries();
  }

  /**
   * addSubscriber - creates the product entry under the subscriber
   */
  public void addSubscriber() throws Exception
  {
    // The target is the product name itself, so store's loop runs once and creates or refreshes
    // just that entry.
    store(getProductDN(), container());
  }

  /**
   * removeSubscriber - deletes the product entry under the subscriber
   */
  public void removeSubscriber() throws Exception
  {
    remove(getProductDN());
  }

} // class
