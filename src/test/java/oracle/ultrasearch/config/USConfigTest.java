/*
 * Runs USConfig end to end against an in-memory UnboundID LDAP server, a copy of stubs/oh in a
 * temporary folder, and a properties file read and written by StubDriver, with standard output
 * captured so log lines can be checked. setUp resets the directory from LDIF and copies fresh
 * files before every test, so tests do not see each other's changes. run builds the same login
 * arguments for every call and appends the test's own; the checks then read back directory
 * entries, files under the Oracle home, or the database properties.
 */
package oracle.ultrasearch.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.stream.Stream;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Entry;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Class USConfigTest - each job through USConfig.run(Reader), against the
 * stand-ins: the in-memory OID, the stub database and stubs/oh
 */

public class USConfigTest {

  private static final String s_product = OIDConfig.s_product;

  /**
   * Started once for the whole class; its content is reset in setUp.
   */
  private static InMemoryDirectoryServer s_oid = null;

  /**
   * A new folder for every test, deleted after it.
   */
  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  private File m_oh = null;

  private File m_db = null;

  /**
   * Collects standard output, where ConfigContext.log writes.
   */
  private ByteArrayOutputStream m_log = new ByteArrayOutputStream();

  /**
   * Saved before setUp redirects output, so tearDown can restore it.
   */
  private PrintStream m_stdout = System.out;

  @BeforeClass
  public static void startOID() throws Exception
  {
    // Two base names: the product tree under cn=OracleContext and a subscriber tree under
    // dc=example,dc=com.
    InMemoryDirectoryServerConfig c =
      new InMemoryDirectoryServerConfig("cn=OracleContext", "dc=example,dc=com");
    // Matches -oid_user_dn and -oid_passwd in run.
    c.addAdditionalBindCredentials("cn=orcladmin", "welcome1");
    // A null schema turns off schema checks, so object classes such as orclContainer are accepted
    // without definitions.
    c.setSchema(null);
    s_oid = new InMemoryDirectoryServer(c);
    s_oid.startListening();
  }

  @Before
  public void setUp() throws Exception
  {
    // The true argument clears all entries first, so each test starts from the same tree.
    s_oid.importFromLDIF(true, "stubs/oid.ldif");
    m_oh = m_tmp.newFolder("oh");
    Path from = Paths.get("stubs/oh");
    // Files.walk lists a directory before its contents, so each folder is copied, as an empty
    // folder, before its files; the root is skipped because m_oh already exists.
    try (Stream<Path> files = Files.walk(from))
    {
      for (Path f : (Iterable<Path>) files::iterator)
        if ( !f.equals(from) )
          Files.copy(f, m_oh.toPath().resolve(from.relativize(f).toString()));
    }
    m_db = m_tmp.newFile("db.properties");
    // REPLACE_EXISTING is needed because newFile already created the file empty.
    Files.copy(Paths.get("stubs/db.properties"), m_db.toPath(),
               java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    // Tells StubDriver which file to load and write back.
    System.setProperty("stubdb", m_db.getPath());
    // Autoflush, so m_log holds every line as soon as it is printed.
    System.setOut(new PrintStream(m_log, true));
  }

  @After
  public void tearDown()
  {
    System.setOut(m_stdout);
  }

  private USConfig run(String cmd)
  {
    USConfig c = new USConfig();
    // The test's own arguments come last; tests rely on one given again there, such as -dba_passwd
    // wrong, taking effect.
    c.run(new StringReader("-oh " + m_oh + " -oid_host localhost -oid_port "
        + s_oid.getListenPort() + " -oid_user_dn cn=orcladmin"
        + " -oid_passwd welcome1 -dba_user system -dba_passwd manager"
        + " -db_conn_str @localhost:1521:orcl -l.sqlplus stubs/bin/sqlplus"
        + " -l.loadjava stubs/bin/loadjava " + cmd));
    return c;
  }

  private String read(String file) throws Exception
  {
    return new String(Files.readAllBytes(new File(m_oh, file).toPath()));
  }

  private Properties db() throws Exception
  {
    Properties p = new Properties();
    p.load(new FileInputStream(m_db));
    return p;
  }

  private static String midtier() throws Exception
  {
    // Built without escaping, so it matches OIDConfig.getMidtierDN only when the host name has no
    // characters special in a name.
    return "cn=" + InetAddress.getLocalHost().getHostName() + ",cn=Midtiers," + s_product;
  }

  private static String backend()
  {
    // The connect string here must equal -db_conn_str in run.
    return "cn=@localhost:1521:orcl,cn=Backends," + s_product;
  }

  private static boolean privileged(String dn) throws Exception
  {
    Entry g = s_oid.getEntry("cn=Privileged," + s_product);
    // False also when the group entry does not exist.
    return g != null && g.hasAttributeValue("uniqueMember", dn);
  }

  @Test
  public void testGenDeployfile() throws Exception
  {
    run("-install_type ias -action gen_deployfile");
    String ini = read("j2ee/deploy.ini");
    assertTrue(ini.contains("ultrasearch_admin.ear,OC4J_Portal,"));
    assertTrue(ini.contains("UltrasearchQuery=UltrasearchQuery,"));
    assertTrue(ini.contains("UltrasearchPortlet=UltrasearchPortlet,"));

    // With ocs the deploy file goes to the path given by -deployfile, with the OCSADMIN container.
    run("-install_type ocs -action test -deployfile " + m_oh + "/d.ini");
    assertTrue(read("d.ini").contains("ultrasearch_admin.ear,OC4J_OCSADMIN,"));
  }

  @Test
  public void testSetupMidtierIas() throws Exception
  {
    run("-install_type ias -action setup_midtier");
    assertTrue(read("j2ee/deploy.ini").contains("UltrasearchAdmin="));
    assertTrue(read("sysman/config/emiasconsoleintg.xml")
               .contains(read("ultrasearch/data/config/emdw/console2add.xml")));
    assertEquals(read("ultrasearch/data/config/emdw/ULTRSRCH.xml"),
                 read("diagnostics/config/registration/ULTRSRCH.xml"));
    assertTrue(s_oid.getEntry(midtier())
               .hasAttributeValue("orclOracleHome", m_oh.getPath()));
  }

  @Test
  public void testSetupMidtierOcs() throws Exception
  {
    // With invoker opca nothing is deployed and no midtier entry is written; with oui the launch
    // status is set and the midtier becomes privileged.
    run("-install_type ocs -invoker opca -action setup_midtier");
    assertEquals("", read("j2ee/deploy.ini"));
    assertNull(s_oid.getEntry(midtier()));

    run("-install_type ocs -invoker oui -action setup_midtier");
    assertTrue(read("config/ocs_launch.properties").contains("Search=true"));
    assertTrue(privileged(midtier()));
  }

  @Test
  public void testBackendIas() throws Exception
  {
    run("-install_type ias -action setup_backend");
    assertTrue(s_oid.getEntry(backend())
               .hasAttributeValue("orclNetDescString", "@localhost:1521:orcl"));
    // After unregistering, upgrade_backend recreates the entry; the ias type never touches the
    // privilege group.
    run("-install_type ias -action unregister_backend");
    assertNull(s_oid.getEntry(backend()));
    run("-install_type ias -action upgrade_backend");
    assertNotNull(s_oid.getEntry(backend()));
    assertFalse(privileged(backend()));
  }

  @Test
  public void testRegisterBackendOcs() throws Exception
  {
    // register_backend twice in one run checks that a second registration succeeds; the wkproxy
    // password must differ from "wkproxy" and match the one stored in the directory.
    run("-install_type ocs -action register_backend -action register_backend");
    String passwd = db().getProperty("user.wkproxy");
    assertFalse(passwd.equals("wkproxy"));
    assertTrue(s_oid.getEntry(backend()).hasAttributeValue("userPassword", passwd));
    assertTrue(privileged(backend()));

    try
    {
      run("-install_type ocs -action setup_backend -dba_passwd wrong");
      fail();
    }
    catch (USCAException e)
    {
      // The stub database's ORA-01017 for the wrong password must be the cause of the CFG00064
      // failure.
      assertTrue(e.getMessage().startsWith("CFG00064: Action setup_backend"));
      assertTrue(e.getCause().getMessage().startsWith("ORA-01017"));
    }
  }

  @Test
  public void testMidtierAndSeveralActions() throws Exception
  {
    run("-install_type ias -action register_midtier -action register_backend");
    assertNotNull(s_oid.getEntry(midtier()));
    assertNotNull(s_oid.getEntry(backend()));
    run("-install_type ias -action unregister_midtier");
    assertNull(s_oid.getEntry(midtier()));
  }

  @Test
  public void testUpgradePriv() throws Exception
  {
    // upgrade_midtier with nothing registered yet must not fail; the backend registered under ias
    // is only privileged after the ocs upgrade_backend.
    run("-install_type ocs -action upgrade_midtier");
    run("-install_type ocs -action register_midtier");
    run("-install_type ias -action register_backend");
    assertFalse(privileged(backend()));
    run("-install_type ocs -action upgrade_backend");
    assertTrue(privileged(midtier()));
    assertTrue(privileged(backend()));
  }

  @Test
  public void testSubscriber() throws Exception
  {
    // Product name under the subscriber, which is one of the server's base names.
    String dn = s_product + ",dc=example,dc=com";
    run("-install_type ias -action add_subscriber -oid_subscriber_dn dc=example,dc=com");
    assertNotNull(s_oid.getEntry(dn));
    run("-install_type ocs -action delete_subscriber -oid_subscriber_dn dc=example,dc=com");
    assertNull(s_oid.getEntry(dn));
  }

  @Test
  public void testFailures() throws Exception
  {
    String[][] cases = { { "-install_type ias -action nosuch", "nosuch" },
      { "-action register_midtier", "-install_type" },
      { "-install_type ias -action register_midtier -oid_passwd x", "49" } };
    for (int i = 0; i < cases.length; i++)
    {
      try
      {
        run(cases[i][0]);
        fail(cases[i][0]);
      }
      catch (USCAException e)
      {
        assertTrue(e.getMessage().startsWith("CFG00064"));
        assertTrue(e.getCause().getMessage().contains(cases[i][1]));
      }
    }
  }

  @Test
  public void testGetUSVer() throws Exception
  {
    USConfig c = run("-install_type ias");
    assertEquals("10.1.2.0.0", c.getUSVer());
    assertTrue(c.isVerOrGreater("9.2.0.1"));
    assertFalse(c.isVerOrGreater("10.1.3"));
    // A wrong dba password must give "unknown" rather than an exception.
    assertEquals("unknown", run("-dba_passwd wrong").getUSVer());
  }

  @Test
  public void testGrantAdmin() throws Exception
  {
    USConfig c = run("-install_type ias");
    c.grantAdmin("scott", 0, null);
    c.grantAdmin("scott", 1, "cn=orcladmin");
    c.grantAdmin("", 0, null);
    Properties p = db();
    // Type 0 keeps the plain name; type 1 turns scott into a name under the subscriber and also
    // sets the OID context.
    assertEquals("0; null", p.getProperty("sysadmin.scott"));
    assertEquals("1; cn=orcladmin",
                 p.getProperty("sysadmin.cn=scott,cn=users,dc=example,dc=com"));
    assertEquals("cn=orcladmin; dc=example,dc=com", p.getProperty("oid_context"));
    // Exactly three such keys, which shows that grantAdmin with an empty user wrote nothing.
    assertEquals(3, p.stringPropertyNames().stream()
                 .filter(k -> k.startsWith("sysadmin.") || k.startsWith("oid")).count());
  }

  @Test
  public void testExecSQL() throws Exception
  {
    assertEquals(0, run("").execSQL("select 1 from dual;"));
    assertTrue(m_log.toString().contains("SQL> select 1 from dual;"));
    // A missing sqlplus program gives 1 instead of throwing.
    assertEquals(1, run("-l.sqlplus /nonexistent").execSQL("select 1 from dual;"));
  }

  @Test
  public void testExecLoadjava() throws Exception
  {
    assertEquals(0, run("").execLoadjava("stubs/oid.ldif"));
    assertTrue(m_log.toString().contains("-u system@localhost:1521:orcl"));
    // The loadjava command line is logged with user and connect string but without the password.
    assertFalse(m_log.toString().contains("manager"));
    assertEquals(1, run("").execLoadjava("stubs/none.jar"));
  }

  @Test
  public void testConfUltrasearchPropertiesforEMD() throws Exception
  {
    run("-install_type ocs").confUltrasearchPropertiesforEMD();
    assertTrue(read("sysman/webapps/emd/WEB-INF/classes/ultrasearch.properties")
               .startsWith("install_type=ocs"));
  }

} // class
