/*
 * Drives the Ultra Search install and configuration steps named by a command line. main joins the
 * arguments into one string, a ConfigContext parses it, setEnv extends the native library path,
 * and run(ConfigContext) performs each queued action in turn. Every action reads its settings from
 * the shared m_cfgCtx, chiefly install_type, which sends "ias" installs to OIDConfig and other
 * installs to USConfigOID. Midtier setup writes deploy.ini, registers with the EM console and then
 * registers in OID. Other helpers run sqlplus or loadjava as child processes, write
 * ultrasearch.properties, and query or grant rights in the wksys schema over JDBC.
 */
package oracle.ultrasearch.config;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.LinkedList;
import java.util.jar.JarFile;

import oracle.sysman.emSDK.conf.TargetInstaller;
import oracle.sysman.ocs.sdk.csc.OCSConfigMgr;

/**
 * Class USConfig - The driver class for the install/config process
 */

public class USConfig {

  // Instance variables

  private ConfigContext m_cfgCtx     = null;


  /**
   * USConfig - no-op method (declared void, so not a constructor)
   *
   */

  public void USConfig() 
  {
  }
  



  /**
   * getUSVer - get version
   */
  public String
    getUSVer() throws USCAException
  {
    // Returns "unknown" when no connection is available, when the query fails, or when the column
    // is null. With several rows the last one wins. m_cfgCtx must already be set by run, otherwise
    // this line throws.
    String ver = "unknown";
    Connection c = m_cfgCtx.getJConn();
    if ( c == null)
      return ver;
    PreparedStatement stmt = null;

    ResultSet rset = null;
    try
    {
      stmt = c.prepareStatement("select wksys.wk_util.get_version from dual");

      rset = stmt.executeQuery();

      while (rset.next()) 
        ver = rset.getString(1);

      if ( ver == null )
        ver = "unknown";
    }
    catch (Exception e)
    {
      m_cfgCtx.log("Precheck Exception : "+e);
      ver = "unknown";
    }
    finally
    {
      try
      {
        if ( rset != null)
          rset.close();
        if ( stmt != null)
          stmt.close();
        // The connection from getJConn is closed here on every path, so each call works on its own
        // connection and callers must not reuse it.
        c.close();
      }
      catch ( Exception ce )
      {
        m_cfgCtx.log("Connection clean up failed.\n   " + ce.getMessage());
      }
    }
    return ver;
  }


  /**
   * execSQL - runs a sql statement
   *
   * @return process exit code
   */
  public int
    execSQL(String sql)
  {
    // Starts sqlplus with /nolog, so any connect must be part of the sql text. The result is the
    // process exit code, or 1 if launching or waiting throws.
    String sqlplus = m_cfgCtx.getParam("l.sqlplus");

    Process p = null;

    try
    {   
      StringBuffer  buff = new StringBuffer();
      buff.append(sqlplus).append(" /nolog ");

      m_cfgCtx.log("\n\n========================================================================");  
      m_cfgCtx.log("Executing:  " + buff.toString());
      m_cfgCtx.log("------------------------------------------------------------------------");  

      // The command is a single string, so Runtime.exec splits it on whitespace, and a sqlplus
      // path containing spaces would be broken apart.
      p = Runtime.getRuntime().exec(buff.toString());

      PrintStream ps = new PrintStream(p.getOutputStream());

      // The statement goes to sqlplus on standard input. The trailing "exit" ends the session so
      // that waitFor can return.
      ps.println(sql);
      ps.println("exit");
      ps.flush();

      m_cfgCtx.log( p );

      p.waitFor();

      m_cfgCtx.log("\n========================================================================");  

      return p.exitValue(); 
    }   
    catch (Exception e)
    {   
      m_cfgCtx.log("execSQL: " + e);  
      return 1; 
    }   
    finally
    {   
      // Runs after exitValue has been read, so destroy only releases the process handle, or ends a
      // child left running when an exception interrupts the wait.
      if ( p != null )
        p.destroy();
    }   
  }


  /**
   * execLoadjava - execute loadjava...
   *
   * @return process exit code
   */
  public int
    execLoadjava(String file)
  {
    // Runs loadjava against the database in db_conn_str with the DBA account. It returns the
    // loadjava exit code, or 1 if launching fails.
    String user = m_cfgCtx.getParam("dba_user");
    String passwd = m_cfgCtx.getParam("dba_passwd");
    String loadjava = m_cfgCtx.getParam("l.loadjava");
    String jdbcurl = m_cfgCtx.getParam("db_conn_str");

    Process p = null;
    
    try
    {   
      StringBuffer  buff = new StringBuffer();
      StringBuffer  buff2 = new StringBuffer();
      buff.append(loadjava).append(" -f -s -g PUBLIC -r -thin -u ")
        .append(user);

      buff2.append(jdbcurl).append(' ').append(file);

      m_cfgCtx.log("\n\n========================================================================");  
      m_cfgCtx.log("Executing:  " + buff.toString() + buff2.toString());
      m_cfgCtx.log("------------------------------------------------------------------------");  

      // The logged line is built from the same two buffers, so it matches the executed command. It
      // holds no password, because the password goes through standard input.
      String cmdString = buff.append(buff2.toString()).toString();
      p = Runtime.getRuntime().exec(cmdString);  

      // the password goes to the prompt, not on the command line
      PrintStream ps = new PrintStream(p.getOutputStream());
      ps.println(passwd);
      ps.flush();

      m_cfgCtx.log( p );

      p.waitFor();

      m_cfgCtx.log("\n========================================================================");  

      return p.exitValue();
    } //try
    catch(Exception e)
    {   
      m_cfgCtx.log("INSTALL_ERROR:Installing Ultrasearch :" + 
                    "Raised Exception " + e );
      return 1;
    }
    finally
    {
      if ( p != null )
        p.destroy();
    }
    
  }


  /**
   * deinstallUltrasearch() - uninstalls ultrasearch (from sqlplus)
   */

  private void deinstallUltrasearch()
  {

    // Passes user, password and connection string as positional arguments to wk0deinst.sql. The
    // script path is built from "l.oh", not from the "oh" parameter used by the other steps.
    String user = m_cfgCtx.getParam("dba_user");
    String passwd = m_cfgCtx.getParam("dba_passwd");
    String jdbcurl = m_cfgCtx.getParam("db_conn_str");

    // run the wk0deinst.sql
    String oh = m_cfgCtx.getParam("l.oh");
    String sql = oh + "/ultrasearch/admin/wk0deinst.sql";

    execSQL( "@" + sql + " " + user + " " + passwd + " " + jdbcurl);

  }

  /**
   * confUltrasearchProperties - configures ultrasearch.properties
   */

  private void confUltrasearchProperties()
  {
    // Writes ultrasearch.properties under oh/ultrasearch/webapp/config. Any failure is only
    // logged, so the caller carries on without the file.
    try
    {
      String msg = "INSTALL_ACTION: configure ultrasearch.properties";
      m_cfgCtx.log(msg);

      String oh = m_cfgCtx.getParam("oh");
      String FS = m_cfgCtx.m_FS;
      
      String install_type = m_cfgCtx.getParam("install_type");

      // append is false, so an existing file is replaced and not merged.
      FileOutputStream fout = 
        new FileOutputStream(oh + FS + "ultrasearch" + FS + 
                             "webapp" + FS +"config" + FS + 
                             "ultrasearch.properties", false);
      PrintStream pout = new PrintStream(fout);
      // put config contents here
      pout.println("install_type=" + install_type );
      pout.println("connection.driver=oracle.jdbc.driver.OracleDriver"); 
      pout.println("#If set, the jdbc connection url specified here will override the dynamically aquired one from OID.  This setting is also used by the 9i query sample (gsearch.jsp).  Example: connection.url=(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=tcp)(HOST=<host1>)(PORT=<tcp_port>)))(CONNECT_DATA=(SERVICE_NAME=<service_name>)))");
      // %JDBC_CONN_STR% is written literally, as a token to be replaced later; the connection
      // string is not filled in here.
      pout.println("connection.url=%JDBC_CONN_STR%");
      
      // These lines set the client-side Oracle Net encryption and checksum preferences for
      // connections made with this file.
      pout.println("oracle.net.encryption_client=REQUESTED");
      pout.println("oracle.net.encryption_types_client=(AES256,AES192,AES128)");
      pout.println("oracle.net.crypto_checksum_client=REQUESTED");

      pout.println("oracle.net.crypto_checksum_types_client=(SHA1)");

      fout.close();

    }//try
    
    catch(Exception e)
    {
      m_cfgCtx.log("INSTALL ERROR:Configuring ultrasearch.properties :" +
                   "Raised Exception " + e); 
    }//catch

  }


  /**
   * confUltrasearchPropertiesforEMD - configures 
   * ultrasearch.properties for EMD
   */
  public void confUltrasearchPropertiesforEMD()
  {
    // Writes ultrasearch.properties for the EMD web application found through TargetInstaller. It
    // omits the network encryption lines that the webapp version writes.
    try
    {

      String msg = "INSTALL_ACTION: configure ultrasearch.properties for EMD";
      m_cfgCtx.log(msg);

      String oh = m_cfgCtx.getParam("oh");
      String FS = m_cfgCtx.m_FS;
      
      String install_type = m_cfgCtx.getParam("install_type");

      // get the EM location
      System.setProperty("ORACLE_HOME", oh);
      
      m_cfgCtx.log("  Current Oracle Home " + oh); 
      
      // ORACLE_HOME was set as a system property just before this call, so that a lookup using it
      // finds the EMD home inside oh.
      String emploc = 
        oracle.sysman.emSDK.conf.TargetInstaller.getEmLoc();
      
      m_cfgCtx.log("  Active EMD home within this ORACLE_HOME " + emploc);

      String propfile = emploc + FS +
        "sysman" + FS + "webapps" + 
        FS + "emd" + FS + 
        "WEB-INF" + FS + "classes" + FS +
        "ultrasearch.properties";

      m_cfgCtx.log("  Configuring file " + propfile);

      // Overwrites the file inside the EMD WEB-INF/classes directory.
      FileOutputStream fout = 
        new FileOutputStream( propfile , false);

      PrintStream pout = new PrintStream(fout);
      // put config contents here
      pout.println("install_type=" + install_type );
      pout.println("connection.driver=oracle.jdbc.driver.OracleDriver"); 
      pout.println("#If set, the jdbc connection url specified here will override the dynamically aquired one from OID.  This setting is also used by the 9i query sample (gsearch.jsp).  Example: connection.url=jdbc:oracle:thin:@<host>:<port>:<sid>");
      pout.println("connection.url=%JDBC_CONN_STR%");
      fout.close();

    }//try
    
    catch(Exception e)
    {
      // Failures are printed and logged but not rethrown, so EMD configuration errors do not stop
      // the caller.
      e.printStackTrace();
      m_cfgCtx.log("INSTALL ERROR:Configuring ultrasearch.properties for " +
                   "EMD:Raised Exception " + e); 
    }//catch

  }//method


  /**
   * confDeployini - appends the deploy.ini file for the middle tier
   *
   * @exception USCAException if the file cannot be written
   */

  public void confDeployini()
  {
    // Appends three application entries (admin, query and portlet) to deploy.ini. Each entry
    // reads: name=name, absolute ear path, OC4J server, global: library paths relative to the
    // home, then RemoveEarfile.
    PrintStream pout = null;
    try
    {
      
      m_cfgCtx.log("... configuring deploy.ini"); 
      String oh = m_cfgCtx.getParam("oh");
      String FS = m_cfgCtx.m_FS;

      // The optional deployfile parameter overrides the default oh/j2ee/deploy.ini. peekParam is
      // used so that an absent value gives null.
      String deploy_file = m_cfgCtx.peekParam("deployfile");
      if ( deploy_file == null )
      {
        deploy_file = oh + FS + "j2ee" + FS + "deploy.ini" ;
      }

      // Opened in append mode, so each call adds the three entries again.
      pout = 
        new PrintStream(new FileOutputStream(deploy_file, true));

      // "ias" installs deploy into OC4J_Portal and any other type into OC4J_OCSADMIN. For example,
      // install_type=ocs gives OC4J_OCSADMIN.
      String install_type = m_cfgCtx.getParam("install_type");
      // ocsadmin for standalone:
      String servername = (install_type.equals("ias")) ? 
        "OC4J_Portal" : "OC4J_OCSADMIN";

      

      // setup globals
      String global = "global:";

      // The admin entry lists the query jar, the config directory, repository, UIX, taglib, JAZN
      // and national charset libraries. regexp.jar appears twice.
      StringBuffer buffer = new StringBuffer();

      buffer
        .append("UltrasearchAdmin=UltrasearchAdmin,")
        .append(oh)
        .append(FS)
        .append("ultrasearch")
        .append(FS)
        .append("webapp")
        .append(FS)
        .append("ultrasearch_admin.ear,")
        .append(servername).append(',')

        .append(global)
        .append("ultrasearch").append(FS).append("lib").append(FS)
        .append("ultrasearch_query.jar").append(',')

        .append(global)
        .append("ultrasearch").append(FS).append("webapp").append(FS)
        .append("config").append(',')

        // repository jar file
        .append(global)
        .append("jlib").append(FS)
        .append("repository.jar").append(',')

        // javacui jar files
        .append(global)
        .append("jlib").append(FS)
        .append("uix2.jar").append(',')

        .append(global)
        .append("jlib").append(FS)
        .append("share.jar").append(',')

        .append(global)
        .append("jlib").append(FS)
        .append("regexp.jar").append(',')

        // taglib jars
        .append(global)
        .append("jlib").append(FS)
        .append("jsp-el-api.jar").append(',')

        .append(global)
        .append("jlib").append(FS)
        .append("commons-el.jar").append(',')

        .append(global)
        .append("jlib").append(FS)
        .append("oracle-el.jar").append(',')

        .append(global)
        .append("jlib").append(FS)
        .append("ohw.jar").append(',')

        .append(global)
        .append("jlib").append(FS)
        .append("regexp.jar").append(',')

        // jaznJar 
        .append(global)
        .append("j2ee").append(FS).append("home").append(FS)
        .append("jazn.jar").append(',')

        // national charset
        .append(global)
        .append("jdbc").append(FS).append("lib").append(FS)
        .append("nls_charset12.zip").append(',')
        .append(global)
        .append("jlib").append(FS)
        .append("orai18n.jar").append(',')
        .append("RemoveEarfile");

      // write to deploy.ini
      pout.println(buffer);

      // The query application needs only ultrasearch_query.jar besides its ear. Its ear sits
      // directly under oh/ultrasearch, not under webapp.
      pout.println(
          "UltrasearchQuery=UltrasearchQuery,"
          + oh
          + FS
          + "ultrasearch"
          + FS
          + "ultrasearch_query.ear,"
          + servername
          + ","

          + global
          + "ultrasearch" + FS + "lib"
          + FS + "ultrasearch_query.jar,"
          + "RemoveEarfile");

      // portal jars:
      String ptljlib = "portal" + FS + "jlib" + FS;
      // The portlet entry adds the portal ptlshare and pdkjava jars and the charset libraries to
      // the query jar.
      pout.println(
          "UltrasearchPortlet=UltrasearchPortlet,"

          + oh + FS + "ultrasearch" + FS
          + "webapp" + FS
          + "ultrasearch_portlet.ear,"

          + servername
          + ",global:ultrasearch" + FS
          + "lib" + FS + "ultrasearch_query.jar,"
          + "global:" + ptljlib
          + "ptlshare.jar,"
          + "global:" + ptljlib
          + "pdkjava.jar,"
          + "global:"
          + "jdbc" + FS + "lib" + FS
          + "nls_charset12.zip,"
          + "global:"
          + "jlib" + FS + "orai18n.jar,"
          + "RemoveEarfile");

      // close file
      pout.close();

      //logging 
      m_cfgCtx.log(ConfigContext.msg("CFG00067",deploy_file));

    }//try

    catch(IOException ioe)
    {
      // An IOException becomes a USCAException thrown without a throws clause, so USCAException is
      // unchecked. Through run, this aborts the remaining actions.
      throw new USCAException(ConfigContext.msg("CFG00416"), ioe);
    }
    finally
    {
      // Closing again in finally covers the exception path; on success pout is already closed.
      if ( pout != null )
        pout.close();
    }
  }//method

  /**
   * Copies in to out in 1024-byte chunks until read returns -1. Both streams are closed whether or
   * not the copy succeeds, so callers hand over ownership of both.
   */
  public static void copyInputStream(InputStream in, OutputStream out)
      throws IOException 
  {
    byte[] buffer = new byte[1024];
    int len;

    try
    {
      // The test is >= 0, so a read returning 0 bytes just loops again.
      while ((len = in.read(buffer)) >= 0)
      {
        out.write(buffer, 0, len);
      }
    }
    finally
    {
      in.close();
      out.close();
    }
  }

  /**
   * Registers Ultra Search with the EM console using console2add.xml, then copies ULTRSRCH.xml
   * into the diagnostics registration directory. Any failure is only logged, so midtier setup goes
   * on.
   */
  private void assocUltrasearchWithEM()
  {

    String oh = m_cfgCtx.getParam("oh");
    String FS = m_cfgCtx.m_FS;

    try 
    {
      String msg = "INSTALL_ACTION: configure emiasconsoleintg.xml";
      m_cfgCtx.log(msg);

      // This runs before the copy, so a failure here skips the logviewer file as well.
      oracle.sysman.emSDK.conf.TargetInstaller.
        addToConsoleConfigSN(
            oh + FS 
            + "ultrasearch" + FS 
            + "data" + FS 
            + "config" + FS
            + "emdw" + FS
            + "console2add.xml",
            oh);

      // Install Logviewer Config File
      String lvinst = "INSTALL_ACTION: installing logviewer config file ";
      String src = oh + FS 
        + "ultrasearch" + FS 
        + "data" + FS 
        + "config" + FS
        + "emdw" + FS
        + "ULTRSRCH.xml";     
      String dst = oh + FS 
        + "diagnostics" + FS
        + "config" + FS
        + "registration" + FS
        + "ULTRSRCH.xml";
      
      m_cfgCtx.log(lvinst + src + " to " + dst);

      FileInputStream in = new FileInputStream(src);
      try
      {
        // copyInputStream closes in itself. The close in finally is a second close on the success
        // path and the only one if the output file cannot be opened.
        copyInputStream(in, new FileOutputStream(dst));
      }
      finally
      {
        in.close();
      }
      
      m_cfgCtx.log("INSTALL_ACTION: succesfully installed logviewer config file");
    }// try
    
    catch(Exception e)
    {
      m_cfgCtx.log("INSTALL_ERROR:Associate Ultrasearch with EM:Raised " +
                   "Exception " + e );
    }
  }


  /**
   * regMidtier() 
   */
  public void regMidtier()  throws Exception
  {
    // "ias" installs register the midtier through OIDConfig. All other install types go through
    // USConfigOID.
    String type = m_cfgCtx.getParam("install_type");
    if ( type.equals("ias") )
      new OIDConfig(m_cfgCtx).midtierInstall();
    else
      USConfigOID.registerMidtier(m_cfgCtx);  
  }

  /**
   * unRegMidtier() 
   */
  public void unRegMidtier()  throws Exception
  {
    // For install types other than "ias" this does nothing.
    String type = m_cfgCtx.getParam("install_type");
    if ( type.equals("ias") )
      new OIDConfig(m_cfgCtx).deinstallMidtier();
  }


  /**
   * regBackend() 
   */
  public void regBackend() throws Exception
  {
    // Except for "ias", the wkproxy database password is first reset to a fresh 12-character
    // random string. It is then stored in the context as wkproxy_passwd before registerBackend,
    // which receives that context.
    String type = m_cfgCtx.getParam("install_type");
    if ( type.equals("ias") )
      new OIDConfig(m_cfgCtx).createBackendEntries();
    else
    {
      String passwd = ConfigContext.genRandomString(12);
      m_cfgCtx.resetDBUser("wkproxy", passwd);
      m_cfgCtx.put("wkproxy_passwd", passwd);
      m_cfgCtx.dlog("finished reseting wkproxy");

      USConfigOID.registerBackend(m_cfgCtx);
    }
  }

  /**
   * unRegBackend() 
   */
  public void unRegBackend() throws Exception
  {
    // Backend deregistration applies only to "ias"; for other types the call does nothing.
    String type = m_cfgCtx.getParam("install_type");
    if ( type.equals("ias") )
      new OIDConfig(m_cfgCtx).deinstallBackend();
  }

  /**
   * upBackend() 
   */
  public void upBackend() throws Exception
  {
    // "ias" upgrades its OID backend entries, and the other types upgrade privileges through
    // USConfigOID.upgradePriv.
    String type = m_cfgCtx.getParam("install_type");
    if ( type.equals("ias") )
      new OIDConfig(m_cfgCtx).upgradeBackendEntries();
    else
      USConfigOID.upgradePriv(m_cfgCtx);
  }

  /**
   * upMidtier() 
   */
  public void upMidtier() throws Exception
  {
    // Only non-"ias" installs need work here, the same privilege upgrade as upBackend.
    String type = m_cfgCtx.getParam("install_type");

    if ( !type.equals("ias") )
      USConfigOID.upgradePriv(m_cfgCtx);
  }



  /**
   * addSubscriber()
   */
  public void addSubscriber() throws Exception
  {
    // For "ias" the subscriber DN must be set on the OIDConfig before addSubscriber runs. Other
    // types read what they need from the context.
    String type = m_cfgCtx.getParam("install_type");
    if ( type.equals("ias") )
    {
      OIDConfig c = new OIDConfig(m_cfgCtx);
      c.setSubscriber(m_cfgCtx.getParam("oid_subscriber_dn"));
      c.addSubscriber();     
    }
    else
      USConfigOID.addSubscriber(m_cfgCtx);
  }

  /**
   * deleteSubscriber() 
   */
  public void deleteSubscriber() throws Exception
  {
    // Mirrors addSubscriber: "ias" sets the subscriber DN and then removes it, and other types go
    // through USConfigOID.
    String type = m_cfgCtx.getParam("install_type");
    if ( type.equals("ias") )
    {
      OIDConfig c = new OIDConfig(m_cfgCtx);
      c.setSubscriber(m_cfgCtx.getParam("oid_subscriber_dn"));
      c.removeSubscriber();     
    }
    else
      USConfigOID.removeSubscriber(m_cfgCtx);
  }

  /**
   * Grants administrator privs to the supplied user.
   *
   * @param name The username to be granted Ultra Search administrative
   * privileges 
   *
   * @param type The user type (1 looks the user up under the default
   * OID subscriber)
   *
   * @param grantor The DN of the grantor, may be null
   */
  public void grantAdmin(String name, int type, String grantor) throws USCAException
  {
    // Connects as the DBA user and calls wksys.wk_adm.grant_sysadmin. Type 1 names are first
    // expanded to a full OID DN under the default subscriber. Failures are logged and rethrown as
    // USCAException.
    Connection c = null;
    CallableStatement s = null;

    String user = m_cfgCtx.getParam("dba_user");
    String user_passwd = m_cfgCtx.getParam("dba_passwd");
    String oidDN = m_cfgCtx.getParam("oid_user_dn");
    
    m_cfgCtx.log("Granting type " + type + " user, \"" + name + "\", Ultra Search admin privileges.");

    // A null or empty name is not an error: it is logged and the method returns without touching
    // the database.
    if(name == null || name.length() == 0)
    {
      m_cfgCtx.log("No user specified.  Aborting operation.");
    } 
    else
    {
      try
      {
        c = m_cfgCtx.getJConn(user, user_passwd);
        s = null;

        // For type 1 the default subscriber DN is read first, so that both the DN and the OID
        // context use it. For example, name "jdoe" with subscriber "dc=acme,dc=com" becomes
        // "cn=jdoe,cn=users,dc=acme,dc=com".
        if(type == 1)
        {
          // Get current default OID subscriber
          s = c.prepareCall(
              "BEGIN ? := "
              + "wksys.wk_ldap.get_default_subscriber_dn; "
              + "exception when others then wksys.wk_err.raise; END;");
          s.registerOutParameter(1,Types.VARCHAR);
          s.executeQuery();
          String subscriber = s.getString(1);
          s.close();

          // Setup for OID lookup using current default subscriber
          name = "cn=" + name + ",cn=users," + subscriber; 

          // Set appropriate OID auth context
          s = c.prepareCall(
              "BEGIN wksys.wk_adm.set_oid_context(?, null, ?); "
              + "exception when others then wksys.wk_err.raise; END;");
          s.setString(1, oidDN);
          s.setString(2, subscriber);
          s.executeQuery();
          s.close();
        }

        // Grant the admin privileges
        s = c.prepareCall(
            "BEGIN wksys.wk_adm.grant_sysadmin(?, ?, ?); exception when others then wksys.wk_err.raise; END;");

        s.setString(1,name);
        s.setInt(2,type);
        // A null grantor is bound as SQL NULL of type VARCHAR, because setString cannot state a
        // type for null.
        if(grantor == null)
          s.setNull(3,Types.VARCHAR);
        else
          s.setString(3,grantor);

        s.executeQuery();

        s.close();
        // The grant is committed explicitly before close, so its effect does not depend on
        // auto-commit.
        c.commit();
        c.close();
      }
      catch(Exception e)
      {
        // The logged and thrown name is the expanded DN when type is 1 and the expansion already
        // happened.
        m_cfgCtx.log("INSTALL "
            + "ERROR:granting Ultra Search privileges to user \"" + name + 
            "\".  Exception: " + e);
        throw new USCAException("Granting Ultra Search privileges to user \""
                                + name + "\" failed", e);
      }// try..catch
      finally
      {
        // This repeats the closes after a success; it matters when an exception left s or c open.
        try
        {
          if ( s != null )
            s.close();
          if ( c != null )
            c.close();
        }
        catch ( Exception ce )
        {
          m_cfgCtx.log("Connection clean up failed.\n   " + ce.getMessage());
        }
      }
    }// if..else
  }


  /**
   * setupMidtier() 
   */
  public void setupMidtier()    throws Exception
  {
    // early exit: explicitly hand over to OPCA
    if ( m_cfgCtx.getParam("install_type").equals("ocs") && 
        m_cfgCtx.getParam("invoker").equals("opca"))
    {
      // nothing, handed over
      return;
    }
    
    // Order matters: deploy.ini and EM association are local steps, and OID registration runs
    // last. For "ocs" installs, the Search launch status is false before the steps and true only
    // after all succeed, so a thrown exception leaves it false.
    m_cfgCtx.log("MIDTIER installation ...");

    String type = m_cfgCtx.getParam("install_type");
    boolean sa = false;
    OCSConfigMgr  ocs = null;
    if ( type.equals("ocs"))
      sa = true;

    // need to update status:
    if ( sa )
    {
      String oh = m_cfgCtx.getParam("oh");
      ocs = new OCSConfigMgr(oh);
      ocs.setLaunchSuccess("Search", false);
      m_cfgCtx.log("... set status false ..."); 
    }

    // do local work     
    confDeployini();      
    // Its errors are only logged, so regMidtier still runs when EM association fails.
    assocUltrasearchWithEM();

    // call oid for registration
    regMidtier();
    
    if ( sa )
    {
      ocs.setLaunchSuccess("Search", true);
      m_cfgCtx.log("... set status success ...");  
    }

    m_cfgCtx.log("MIDTIER installation complete");

  }

  /**
   * setupBackend() 
   */
  public void setupBackend() throws Exception
  {
    // Backend setup consists of backend registration only.
    m_cfgCtx.log("Starting Ultra Search backend setup ...");
    regBackend();
  }

  
  /**
   * Compares the installed backend version from getUSVer with ver. It returns true when the
   * backend is the same or newer; a null, empty or undotted version throws USCAException.
   */
  boolean isVerOrGreater( String ver ) throws USCAException
  {

    if ( ver != null && ver.length() >= 1 )
    {
      float n1 = 0f;
      float n2 = 0f;

      // When getUSVer returns "unknown" (no connection or query error), there is no dot and the
      // else branch throws.
      String v1 = getUSVer();
      // this nonsense does this:
      // 1.2.3.4 -> 1.234
      int indx = -1;
      if ( (indx = v1.indexOf('.')) > 0 )
      {
        n1 = Float.parseFloat(v1.substring(0,indx+1) + 
                v1.substring(indx+1).replaceAll("\\.",""));


        m_cfgCtx.dlog("Backend Version (\"" + v1 + "\") is:  " + n1);

        if ( (indx = ver.indexOf('.')) > 0 )
        {
          n2 = Float.parseFloat(ver.substring(0,indx+1) + 
                  ver.substring(indx+1).replaceAll("\\.",""));
        }
        else
        {
          // This check runs only after the backend version has parsed, so an undotted ver is
          // reported only when the backend version is valid.
          throw new USCAException("Value \"" + ver + "\" is not in a" +
                                    " valid version format");
        }

        m_cfgCtx.dlog("Compare Version (\"" + ver + "\") is:  " + n2);
      }
      else
      {
        throw new USCAException("Value \"" + v1 + "\" is not in a" +
                                  " valid version format");
      }
      // compare component by component, so that 10.1.10 comes after 10.1.2
      String[] c1 = v1.split("\\.");
      // Components are parsed with Integer.parseInt, so a non-numeric part such as "10.1.beta"
      // throws NumberFormatException, not USCAException.
      String[] c2 = ver.split("\\.");
      int cmp = 0;
      // Missing components count as 0, and the loop stops at the first difference. For example,
      // "10.1.10" against "10.1.2" gives cmp > 0 at index 2, and "10.1" against "10.1.0" ends with
      // cmp 0.
      for (int i = 0; cmp == 0 && i < Math.max(c1.length, c2.length); i++)
        cmp = Integer.compare(i < c1.length ? Integer.parseInt(c1[i]) : 0,
                              i < c2.length ? Integer.parseInt(c2[i]) : 0);
      // Equal versions give true, because the test is >= 0.
      return ( cmp >= 0 );
    }
    else
      throw new USCAException("Unable to compare backend version " +
                               "against " + ver);
  }


  /**
   * run - the reader needs to be the command line string
   */
  public void 
    run( java.io.Reader r ) throws USCAException
  {
    // The reader supplies the command line text that ConfigContext.init parses into parameters and
    // actions.
    try
    {
      // The context is assigned before init, so the catch block can log through it even when
      // parsing fails.
      m_cfgCtx= new ConfigContext();
      m_cfgCtx.init(r);
    }
    catch ( Exception e )
    {
      // Exceptions that are not USCAException are wrapped, so callers only ever see USCAException.
      if ( ! (e instanceof USCAException ))
        e = new USCAException(e);
      this.m_cfgCtx.log(e);
      throw (USCAException) e;
    }
    this.run(m_cfgCtx);
  }


  /**
   * Runs the command execution sequence for the actions held by the
   * given context.
   * 
   * @param ctx The configuration context built from the command line.
   *
   * @exception USCAException: Thrown if an action is invalid or fails.
   */
  private void 
    run( ConfigContext ctx ) throws USCAException
  {
    // Replaces any context set earlier, so every helper works on the one passed in.
    m_cfgCtx = ctx;

    String action = null;
    try
    {
      // pull actions off the ctx...
      LinkedList l = m_cfgCtx.m_actions;
      // process all actions in sequence 
      while (l.size() > 0)
      {
        // The current action is also stored in the context under "action", where later steps can
        // read it.
        action = (String) l.getFirst();
        m_cfgCtx.put("action",action);

        if ( action.equals("setup_midtier") ) 
          setupMidtier();
        else if ( action.equals("setup_backend")  ) 
          setupBackend();
        else if ( action.equals("register_midtier") ) 
          regMidtier();
        else if ( action.equals("unregister_midtier") ) 
          unRegMidtier();
        else if ( action.equals("register_backend") ) 
          regBackend();
        else if ( action.equals("unregister_backend") ) 
          unRegBackend();
        else if ( action.equals("upgrade_backend") ) 
          upBackend();
        else if ( action.equals("upgrade_midtier") ) 
          upMidtier();
        else if ( action.equals("add_subscriber") ) 
          addSubscriber();
        else if ( action.equals("delete_subscriber") ) 
          deleteSubscriber();
        else if ( action.equals("gen_deployfile") ) 
          confDeployini();
        else if ( action.equals("test") ) // for testing
          confDeployini();
        else
          throw new USCAException("Invalid action specified:  " + 
                                  action );

        // An action is removed only after it succeeds. On failure it stays at the head of the
        // list, and its name goes into the CFG00064 message.
        action = (String) l.removeFirst();
      }//while
    }//try
    catch ( Exception e )
    {
      // Every failure, including an unknown action name, is wrapped again with the failing action
      // name and logged before being rethrown, so the remaining actions do not run.
      USCAException ex = new USCAException(m_cfgCtx.msg("CFG00064",action),e);
      m_cfgCtx.log(ex);
      throw ex;
    }

  }//method


  /**
   * Set up the environment for the Ultra Search Configuration Assistant.
   *
   * @exception Exception failure
   */
  private static void 
    setEnv(String oh) throws Exception
  {

    /*
     * Get the OH-relative library path from the manifest of the jar file
     * containing this class.
     */
    String clazz = "oracle/ultrasearch/config/USConfig.class";  
    // The system class loader must have loaded this class from a jar. The URL is then of the form
    // jar:file:...!/..., and the jar path lies between the last ':' and the '!'.
    String clpath = ClassLoader.getSystemResource(clazz).toString();

    // e.g. jar:file:/path/to/config.jar!/oracle/ultrasearch/config/USConfig.class

    String jarpath = 
      clpath.substring(clpath.lastIndexOf(':')+1, clpath.indexOf('!'));

    // OH-Relative-Library-Path: lib firstjni/lib
    String libPath = new JarFile(jarpath).getManifest().getMainAttributes().getValue("OH-Relative-Library-Path");
    // The manifest attribute lists paths relative to the home, separated by spaces. Without it the
    // library path is left unchanged.
    if (libPath != null && libPath.length() > 0)
    {
      // Each run of spaces becomes s_lPS followed by oh, and oh is put in front. For example, "lib
      // firstjni/lib" with oh "/oh/" gives "/oh/lib", s_lPS, "/oh/firstjni/lib". oh therefore
      // needs its trailing separator.
      libPath = oh + libPath.replaceAll(" +", ConfigContext.s_lPS + oh); 

      // Prepend so that these libraries are found before those already
      // on the library path.
      System.setProperty("java.library.path", 
          libPath + ConfigContext.s_lPS +
          System.getProperty("java.library.path"));
    }
  }

  /**
   * Driver method.
   *
   * @param args List of arguments.
   */
  public static void 
    main(String args[])
  {
    try 
    {
      System.out.println("\n========================================================================");  

      int i = 0;
      // Each argument is preceded by a space and arguments are joined with no quoting, so
      // ConfigContext.init sees one flat command line string.
      StringBuffer buff = new StringBuffer(args.length*30);
      for (i=0;i<args.length;i++) 
        buff.append(" ").append(args[i]);

      ConfigContext c = new ConfigContext();
      c.init(new java.io.StringReader(buff.toString()));

      // The library path is extended only after parsing, because it depends on the "oh" parameter.
      setEnv(c.getParam("oh"));

      USConfig usconfig = new USConfig();
      // Calls the private run(ConfigContext) directly, so this context is used as parsed and init
      // is not called a second time.
      usconfig.run(c);
    }//try
    catch(Exception e) 
    {
      // Any failure prints only the exception message and ends the JVM with status 1.
      System.out.println(e.getMessage());
      System.exit(1); 
    }
     
  }

} // class
