/*
 * Stand-in for Enterprise Manager's TargetInstaller: the EM home is the
 * ORACLE_HOME system property, and the console config is the file
 * sysman/config/emiasconsoleintg.xml under the given Oracle home.
 */
package oracle.sysman.emSDK.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import oracle.ultrasearch.config.USConfig;

public class TargetInstaller {

  /**
   * getEmLoc - the active EM home: the ORACLE_HOME the caller sets
   */
  public static String getEmLoc()
  {
    return System.getProperty("ORACLE_HOME");
  }

  /**
   * addToConsoleConfigSN - appends the file to the console config of oh
   */
  public static void addToConsoleConfigSN(String file, String oh)
    throws Exception
  {
    File conf = new File(oh, "sysman/config/emiasconsoleintg.xml");
    FileInputStream in = new FileInputStream(file);
    try
    {
      USConfig.copyInputStream(in, new FileOutputStream(conf, true));
    }
    finally
    {
      in.close();
    }
  }

} // class
