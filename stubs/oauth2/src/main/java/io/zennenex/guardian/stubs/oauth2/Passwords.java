/*
 * Part of a stand-in for an OAuth2 server (stubs/oauth2), written from 002_guardian's OAuth2 clients
 * and the directory layout of hosts/directory; not an OAuth2 server.
 */
package io.zennenex.guardian.stubs.oauth2;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Checks a user's password: against a configured list of users and passwords, or, for a user not
 * in it, by binding to the LDAP directory as the user's entry, found by uid under a base DN.
 */
public class Passwords {

  private final Map<String, String> users;
  private final String ldapUrl;
  private final String baseDn;
  private final String bindDn;
  private final String bindPassword;

  /**
   * @param users    user name to password; may be empty.
   * @param ldapUrl  e.g. ldap://127.0.0.1:10389, or null for the list alone.
   * @param baseDn   where users are searched by uid (subtree), e.g. ou=People,dc=example,dc=com.
   * @param bindDn   the account that searches, e.g. uid=admin,ou=system.
   */
  public Passwords(Map<String, String> users, String ldapUrl, String baseDn, String bindDn,
                   String bindPassword) {
    this.users = users;
    this.ldapUrl = ldapUrl;
    this.baseDn = baseDn;
    this.bindDn = bindDn;
    this.bindPassword = bindPassword;
  }

  public boolean check(String user, String password) {
    // An LDAP bind with an empty password is an anonymous bind and would succeed.
    if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
      return false;
    }
    if (users.containsKey(user)) {
      return users.get(user).equals(password);
    }
    if (ldapUrl == null) {
      return false;
    }
    try {
      String dn = findDn(user);
      if (dn == null) {
        return false;
      }
      connect(dn, password).close();
      return true;
    } catch (NamingException e) {
      return false;
    }
  }

  private String findDn(String user) throws NamingException {
    DirContext context = connect(bindDn, bindPassword);
    try {
      SearchControls controls = new SearchControls();
      controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      controls.setReturningAttributes(new String[0]);
      NamingEnumeration<SearchResult> results =
          context.search(baseDn, "(uid={0})", new Object[] {user}, controls);
      return results.hasMore() ? results.next().getNameInNamespace() : null;
    } finally {
      context.close();
    }
  }

  private DirContext connect(String dn, String password) throws NamingException {
    Hashtable<String, String> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, ldapUrl);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, dn);
    env.put(Context.SECURITY_CREDENTIALS, password);
    env.put("com.sun.jndi.ldap.connect.timeout", "5000");
    env.put("com.sun.jndi.ldap.read.timeout", "10000");
    return new InitialDirContext(env);
  }
}
