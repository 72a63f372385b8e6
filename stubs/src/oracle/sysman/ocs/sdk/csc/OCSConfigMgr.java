/*
 * Stand-in for the collaboration suite's OCSConfigMgr: the launch status
 * of each component is kept in <oh>/config/ocs_launch.properties.
 */
package oracle.sysman.ocs.sdk.csc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class OCSConfigMgr {

  private File m_file = null;

  /**
   * OCSConfigMgr - for the given Oracle home
   */
  public OCSConfigMgr(String oh)
  {
    m_file = new File(oh, "config/ocs_launch.properties");
  }

  /**
   * setLaunchSuccess - records the launch status of a component
   */
  public void setLaunchSuccess(String component, boolean ok) throws Exception
  {
    Properties p = new Properties();
    if ( m_file.exists() )
      p.load(new FileInputStream(m_file));
    p.setProperty(component, String.valueOf(ok));
    FileOutputStream out = new FileOutputStream(m_file);
    p.store(out, "launch status");
    out.close();
  }

} // class
