/*
 * Registers entries for the ocs install type: each public method builds a fresh OIDConfig on the
 * caller's context, stores the midtier or backend entry through it, and then adds that entry's
 * name to the groupOfUniqueNames cn=Privileged under the product entry. upgradePriv does the same
 * for every entry already found under cn=Midtiers and cn=Backends. The subscriber methods differ
 * only in placing the product entry under oid_subscriber_dn.
 */
package oracle.ultrasearch.config;

import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/**
 * Class USConfigOID - OID registration for the ocs install type: the
 * entries of OIDConfig, made members of the privilege group
 */

public class USConfigOID {

  /**
   * registerMidtier - registers this midtier as a privileged member
   */
  public static void registerMidtier(ConfigContext ctx) throws Exception
  {
    OIDConfig c = new OIDConfig(ctx);
    c.midtierInstall();
    privilege(c, c.getMidtierDN());
  }

  /**
   * registerBackend - registers the backend, with the wkproxy password,
   * as a privileged member
   */
  public static void registerBackend(ConfigContext ctx) throws Exception
  {
    OIDConfig c = new OIDConfig(ctx);
    c.createBackendEntries();
    privilege(c, c.getBackendDN());
  }

  /**
   * upgradePriv - makes every registered midtier and backend a member
   */
  public static void upgradePriv(ConfigContext ctx) throws Exception
  {
    OIDConfig c = new OIDConfig(ctx);
    // Trailing commas so the product name can be appended directly.
    String[] containers = { "cn=Midtiers,", "cn=Backends," };
    DirContext dc = c.connect();
    try
    {
      for (int i = 0; i < containers.length; i++)
      {
        try
        {
          // list returns only direct children; getNameInNamespace gives each child's full name,
          // which is the value stored as uniqueMember.
          NamingEnumeration e = dc.list(containers[i] + c.getProductDN());
          while (e.hasMore())
            privilege(c, ((NameClassPair) e.next()).getNameInNamespace());
        }
        catch (NameNotFoundException nf)
        {
          // A container that does not exist yet is logged and skipped, so the other container is
          // still handled.
          ctx.log("... nothing registered in " + containers[i]);
        }
      }
    }
    finally
    {
      dc.close();
    }
  }

  /**
   * addSubscriber - creates the product entry under oid_subscriber_dn
   */
  public static void addSubscriber(ConfigContext ctx) throws Exception
  {
    subscriber(ctx).addSubscriber();
  }

  /**
   * removeSubscriber - deletes the product entry under oid_subscriber_dn
   */
  public static void removeSubscriber(ConfigContext ctx) throws Exception
  {
    subscriber(ctx).removeSubscriber();
  }

  /**
   * subscriber - OIDConfig for oid_subscriber_dn
   */
  private static OIDConfig subscriber(ConfigContext ctx)
  {
    OIDConfig c = new OIDConfig(ctx);
    c.setSubscriber(ctx.getParam("oid_subscriber_dn"));
    return c;
  }

  /**
   * privilege - adds the entry to the privilege group, made when missing
   */
  private static void privilege(OIDConfig c, String dn) throws Exception
  {
    // The group sits directly under the product entry, so it follows the subscriber when one is
    // set.
    String group = "cn=Privileged," + c.getProductDN();
    Attributes attrs = new BasicAttributes("uniqueMember", dn, true);
    DirContext dc = c.connect();
    try
    {
      // Adds this member to an existing group without touching other members.
      dc.modifyAttributes(group, DirContext.ADD_ATTRIBUTE, attrs);
    }
    catch (NameNotFoundException e)
    {
      // Group missing: the same attrs become the new group, with this entry as its first member,
      // and store also creates the product entry if that is missing.
      attrs.put("objectClass", "groupOfUniqueNames");
      c.store(group, attrs);
    }
    catch (AttributeInUseException e)
    {
      // a member already
    }
    finally
    {
      // Closes only this method's connection; store opens its own.
      dc.close();
    }
  }

} // class
