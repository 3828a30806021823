package io.zennenex.guardian.utils;

import java.util.List;

import org.apache.directory.server.kerberos.shared.keytab.Keytab;

/**
 * Operations on Kerberos principals and their keytabs. The principalAsUid flag chosen in
 * addPrincipal decides which uid identifies the principal's entry. Every later call that refers to
 * that entry must pass the same choice. Both keytab methods return a Keytab object to the caller.
 * generateKeytab works from the principal's name alone, while addEntry derives the keys from a
 * name and a password. Every method declares a plain Exception, so callers cannot tell failure
 * kinds apart by type.
 */
public interface IKadmin {
    /**
     * Lists all the principals.
     * @return A list of all principal names.
     * @throws Exception
     */
    List<String> listPrincipals() throws Exception;

    /**
     * Lists all the principals with the specified prefix.
     * @param prefix The prefix to filter the result
     * @return A list of the principal names with the given prefix.
     * @throws Exception
     */
    List<String> listPrincipals(String prefix) throws Exception;

    /**
     * Adds a principal with the given name and password.
     * @see IKadmin#addPrincipal(String, String, boolean)
     * @param principal The name of the principal
     * @param userPassword The password of the principal
     * @throws Exception
     */
    void addPrincipal(String principal, String userPassword) throws Exception;

    /**
     * Adds a principal with the given name and password. <code>principalAsUid</code> indicates whether to set the uid attribute of the
     * principal's entry to the principal's name.
     * <p>
     *     Note that, if <code>principalAsUid</code> is true, the uid attribute of the principal's entry <b>must be also set to
     *     principal's name</b> in the subsequent calls, whenever the principal is referenced.
     * </p>
     * @param principal The name of the principal
     * @param userPassword The password of the principal
     * @param principalAsUid The flag indicates whether to set the uid attribute of the
     *                       principal's entry to the principal's name.
     * @throws Exception
     */
    void addPrincipal(String principal, String userPassword, boolean principalAsUid) throws Exception;

    /**
     * Adds a principal with the given name. A random generated password will be assigned to the principal.
     * <p>
     *     Note that, if <code>principalAsUid</code> is true, the uid attribute of the principal's entry <b>must be also set to
     *     principal's name</b> in the subsequent calls, whenever the principal is referenced.
     * </p>
     * @param principal The name of the principal
     * @param principalAsUid The flag indicates whether to set the uid attribute of the
     *                       principal's entry to the principal's name.
     * @throws Exception
     */
    void addPrincipalWithRandkey(String principal, boolean principalAsUid) throws Exception;

    /**
     * Deletes a principal by the given name.
     *
     * @param principal The name of the principal to delete
     * @throws Exception
     */
    void delPrincipal(String principal) throws Exception;

    /**
     * Deletes a principal by the given name. <code>principalAsUid</code> indicates whether the uid attribute of the
     * principal's entry is the principal's name.
     * @param principal The name of the principal to delete
     * @param principalAsUid The flag indicates whether the uid attribute of the
     *                       principal's entry is the principal's name.
     * @throws Exception
     */
    void delPrincipal(String principal, boolean principalAsUid) throws Exception;

    /**
     * Change the password of the principal by the given name.
     * @param principal The name of the principal whose password is going to change
     * @param password The new password of the principal
     * @throws Exception
     */
    void changePassword(String principal, String password) throws Exception;

    /**
     * Change the password of the principal by the given name. A random new
     * password is generated.
     * @param principal The name of the principal whose password is going to change
     * @throws Exception
     */
    void changePasswordWithRandkey(String principal) throws Exception;

    /**
     * Generates the keytab of the given principal.
     * @param principal The name of the principal whose keytab will be generated.
     * @return The keytab of the given principal
     * @throws Exception
     */
    Keytab generateKeytab(String principal) throws Exception;

    /**
     * Derives the keys from the principal's name and password, and then builds a keytab from those keys.
     * @param principal The name of the principal
     * @param password The password of the principal
     * @return The generated keytab of the principal
     * @throws Exception
     */
    Keytab addEntry(String principal, String password) throws Exception;
}
