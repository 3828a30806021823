/*
 * Part of a stand-in for a CAS sign-in server (stubs/cas; the OAuth2 stand-in in stubs/oauth2 uses
 * it too), written from the server's CAS and OAuth2 filters and the directory layout of
 * hosts/directory; not a CAS server.
 */
package io.zennenex.guardian.stubs.cas;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Checks a user's password by binding to the LDAP directory as the user's entry, found by uid
 * under the directory's people (searched as the directory's administrator).
 */
public class Passwords {

  private static final String BASE_DN = "ou=People,dc=example,dc=com";
  private static final String BIND_DN = "uid=admin,ou=system";
  private static final String BIND_PASSWORD = "secret";

  private final String ldapUrl;

  /**
   * @param ldapUrl  e.g. ldap://127.0.0.1:10389.
   */
  public Passwords(String ldapUrl) {
    this.ldapUrl = ldapUrl;
  }

  public boolean check(String user, String password) {
    // An LDAP bind with an empty password is an anonymous bind and would succeed.
    if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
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
    DirContext context = connect(BIND_DN, BIND_PASSWORD);
    try {
      SearchControls controls = new SearchControls();
      controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      controls.setReturningAttributes(new String[0]);
      NamingEnumeration<SearchResult> results =
          context.search(BASE_DN, "(uid={0})", new Object[] {user}, controls);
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
