/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.impl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.directory.api.ldap.extras.controls.ppolicy.PasswordPolicy;
import org.apache.directory.api.ldap.extras.controls.ppolicy.PasswordPolicyErrorEnum;
import org.apache.directory.api.ldap.extras.controls.ppolicy.PasswordPolicyImpl;
import org.apache.directory.api.ldap.extras.controls.ppolicy.PasswordPolicyResponse;
import org.apache.directory.api.ldap.model.cursor.CursorException;
import org.apache.directory.api.ldap.model.cursor.EntryCursor;
import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.DefaultEntry;
import org.apache.directory.api.ldap.model.entry.DefaultModification;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.entry.Modification;
import org.apache.directory.api.ldap.model.entry.ModificationOperation;
import org.apache.directory.api.ldap.model.entry.Value;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.api.ldap.model.filter.FilterEncoder;
import org.apache.directory.api.ldap.model.message.BindRequest;
import org.apache.directory.api.ldap.model.message.BindRequestImpl;
import org.apache.directory.api.ldap.model.message.BindResponse;
import org.apache.directory.api.ldap.model.message.Control;
import org.apache.directory.api.ldap.model.message.Message;
import org.apache.directory.api.ldap.model.message.ModifyRequest;
import org.apache.directory.api.ldap.model.message.ModifyRequestImpl;
import org.apache.directory.api.ldap.model.message.ModifyResponse;
import org.apache.directory.api.ldap.model.message.ResultCodeEnum;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.api.ldap.model.name.Rdn;
import org.apache.directory.api.util.GeneralizedTime;
import org.apache.directory.fortress.core.CreateException;
import org.apache.directory.fortress.core.FinderException;
import org.apache.directory.fortress.core.PasswordException;
import org.apache.directory.fortress.core.SecurityException;
import org.apache.directory.fortress.core.UpdateException;
import org.apache.directory.fortress.core.ldap.connection.LdapConnectionProvider;
import org.apache.directory.fortress.core.model.Krb5Principal;
import org.apache.directory.fortress.core.model.User;
import org.apache.directory.fortress.core.model.Warning;
import org.apache.directory.fortress.core.util.Config;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;

/**
 * Users as directory entries: uid=&lt;id&gt;,ou=People,&lt;suffix&gt; for regular users and
 * uid=&lt;id&gt;,ou=System,ou=People,&lt;suffix&gt; for system users, each a Kerberos principal
 * &lt;id&gt;@&lt;realm&gt; whose keys the directory derives from its password. The directory's
 * password policy governs binds and a user's own password changes; a lock is
 * pwdAccountLockedTime plus krb5AccountLockedOut (which the KDC honours). A user's administrative
 * roles are values of the entry's ftARA.
 */
final class DirectoryUsers {
    private static final String[] ATTRS = {"*", "createTimestamp", "modifyTimestamp", "pwdAccountLockedTime"};
    private static final String PERMANENT_LOCK = "000001010000Z";
    /** The administrative roles assigned to a user, on the user's entry. */
    private static final String ADMIN_ROLES = "ftARA";
    private static final int FIRST_UID_NUMBER = 10000;
    private static final Object ADD_LOCK = new Object();
    private static DirectoryUsers instance;

    private final LdapConnectionProvider provider = LdapConnectionProvider.getInstance();
    private final Dn peopleDn;
    private final Dn systemDn;
    private final String realm;

    private DirectoryUsers() {
        Config config = Config.getInstance();
        try {
            peopleDn = new Dn("ou=People," + config.getProperty("suffix"));
            systemDn = new Dn("ou=System,ou=People," + config.getProperty("suffix"));
        } catch (LdapInvalidDnException e) {
            throw new IllegalStateException("Invalid suffix in fortress.properties", e);
        }
        realm = config.getProperty("krb5.realm");
    }

    static synchronized DirectoryUsers get() {
        if (instance == null) {
            instance = new DirectoryUsers();
        }
        return instance;
    }

    interface Work<T> {
        T run(LdapConnection connection) throws LdapException, SecurityException;
    }

    interface Failure {
        SecurityException of(int errorId, String msg, Throwable cause);
    }

    /** Runs the work on an admin connection; an LDAP failure becomes the given exception with it as cause. */
    <T> T withAdmin(Failure failure, int errorId, String what, Work<T> work) throws SecurityException {
        LdapConnection connection = null;
        try {
            connection = provider.getAdminConnection();
            return work.run(connection);
        } catch (LdapException e) {
            throw failure.of(errorId, "Failed to " + what + ": " + e.getMessage(), e);
        } finally {
            provider.closeAdminConnection(connection);
        }
    }

    Dn dn(String userId, boolean system) throws SecurityException {
        try {
            return new Dn(new Rdn("uid", userId), system ? systemDn : peopleDn);
        } catch (LdapInvalidDnException e) {
            throw new SecurityException(ErrorIds.USER_READ_FAILED, "Invalid user id " + userId, e);
        }
    }

    /** The user's entry: regular or system as asked, regular first and then system when null. */
    private Entry entry(LdapConnection connection, String userId, Boolean system)
        throws LdapException, SecurityException {
        if (userId == null || userId.isEmpty()) {
            return null;
        }
        if (system == null || !system) {
            Entry entry = connection.lookup(dn(userId, false), ATTRS);
            if (entry != null || system != null) {
                return entry;
            }
        }
        return connection.lookup(dn(userId, true), ATTRS);
    }

    private Entry existing(LdapConnection connection, String userId, Boolean system)
        throws LdapException, SecurityException {
        Entry entry = entry(connection, userId, system);
        if (entry == null) {
            throw new FinderException(ErrorIds.USER_NOT_FOUND, "User " + userId + " not found");
        }
        return entry;
    }

    /** The user, or null when there is none of that kind (either kind when system is null). */
    User find(String userId, Boolean system) throws SecurityException {
        return withAdmin(SecurityException::new, ErrorIds.USER_READ_FAILED, "read user " + userId, c -> {
            Entry entry = entry(c, userId, system);
            return entry == null ? null : toUser(entry, false);
        });
    }

    User read(String userId, boolean system, boolean loadPassword) throws SecurityException {
        return withAdmin(SecurityException::new, ErrorIds.USER_READ_FAILED, "read user " + userId,
            c -> toUser(existing(c, userId, system), loadPassword));
    }

    /** The user at the DN, or null. */
    User readDn(String dn) throws SecurityException {
        return withAdmin(SecurityException::new, ErrorIds.USER_READ_FAILED, "read user " + dn, c -> {
            Entry entry = c.lookup(new Dn(dn), ATTRS);
            return entry == null ? null : toUser(entry, false);
        });
    }

    /** Users whose id starts with the prefix: regular ones, and system ones too when asked. */
    List<User> search(String prefix, boolean withSystem) throws SecurityException {
        String uid = prefix == null || prefix.isEmpty() ? "*" : FilterEncoder.encodeFilterValue(prefix) + "*";
        return withAdmin(SecurityException::new, ErrorIds.USER_SEARCH_FAILED, "search users", c -> {
            List<User> users = new ArrayList<>();
            for (Entry entry : search(c, peopleDn, "(&(objectClass=ftUserAttrs)(uid=" + uid + "))",
                withSystem ? SearchScope.SUBTREE : SearchScope.ONELEVEL, ATTRS)) {
                users.add(toUser(entry, false));
            }
            return users;
        });
    }

    User add(User user) throws SecurityException {
        PolicyStore.get().checkQuality(user.getPassword());
        String id = user.getUserId();
        synchronized (ADD_LOCK) {
            withAdmin(CreateException::new, ErrorIds.USER_ADD_FAILED, "add user " + id, c -> {
                Entry entry = new DefaultEntry(dn(id, user.isSystem()));
                entry.add("objectClass", "top", "inetOrgPerson", "posixAccount", "krb5Principal", "krb5KDCEntry",
                    "ftUserAttrs", "ftMods");
                entry.add("uid", id);
                entry.add("cn", id);
                entry.add("sn", id);
                entry.add("ftId", UUID.randomUUID().toString());
                entry.add("krb5PrincipalName", id + "@" + realm);
                entry.add("krb5KeyVersionNumber", "0");
                String uidNumber = nextUidNumber(c);
                entry.add("uidNumber", uidNumber);
                entry.add("gidNumber", user.getGidNumber() != null ? user.getGidNumber() : uidNumber);
                entry.add("homeDirectory", "/home/" + id);
                if (user.getPassword() != null) {
                    entry.add("userPassword", new String(user.getPassword()));
                }
                if (notEmpty(user.getOu())) {
                    entry.add("ou", user.getOu());
                }
                if (notEmpty(user.getDescription())) {
                    entry.add("description", user.getDescription());
                }
                addAll(entry, "mail", user.getEmails());
                addAll(entry, "telephoneNumber", user.getPhones());
                addAll(entry, "mobile", user.getMobiles());
                addAll(entry, "ftProps", props(user.getProperties()));
                c.add(entry);
                return null;
            });
        }
        return read(id, user.isSystem(), false);
    }

    /** Writes the fields the user carries; properties are merged into the stored ones. */
    User update(User user) throws SecurityException {
        if (user.getPassword() != null) {
            PolicyStore.get().checkQuality(user.getPassword());
        }
        return withAdmin(UpdateException::new, ErrorIds.USER_UPDATE_FAILED, "update user " + user.getUserId(), c -> {
            Entry entry = existing(c, user.getUserId(), user.isSystem());
            List<Modification> mods = new ArrayList<>();
            if (user.getOu() != null) {
                mods.add(replace("ou", user.getOu()));
            }
            if (user.getDescription() != null) {
                mods.add(replace("description", user.getDescription()));
            }
            if (!user.getEmails().isEmpty()) {
                mods.add(replace("mail", user.getEmails().toArray(new String[0])));
            }
            if (!user.getPhones().isEmpty()) {
                mods.add(replace("telephoneNumber", user.getPhones().toArray(new String[0])));
            }
            if (!user.getMobiles().isEmpty()) {
                mods.add(replace("mobile", user.getMobiles().toArray(new String[0])));
            }
            if (user.getGidNumber() != null) {
                mods.add(replace("gidNumber", user.getGidNumber()));
            }
            if (user.getPassword() != null) {
                mods.add(replace("userPassword", new String(user.getPassword())));
            }
            if (!user.getProperties().isEmpty()) {
                Properties merged = toUser(entry, false).getProperties();
                merged.putAll(user.getProperties());
                mods.add(replace("ftProps", props(merged).toArray(new String[0])));
            }
            if (!mods.isEmpty()) {
                c.modify(entry.getDn(), mods.toArray(new Modification[0]));
            }
            return toUser(c.lookup(entry.getDn(), ATTRS), false);
        });
    }

    void delete(User user) throws SecurityException {
        withAdmin(SecurityException::new, ErrorIds.USER_DELETE_FAILED, "delete user " + user.getUserId(), c -> {
            c.delete(existing(c, user.getUserId(), user.isSystem()).getDn());
            return null;
        });
    }

    void setLocked(User user, boolean locked) throws SecurityException {
        withAdmin(UpdateException::new, ErrorIds.USER_UPDATE_FAILED, (locked ? "lock" : "unlock") + " user "
            + user.getUserId(), c -> {
                Dn dn = existing(c, user.getUserId(), user.isSystem()).getDn();
                if (locked) {
                    c.modify(dn, replace("pwdAccountLockedTime", PERMANENT_LOCK), replace("krb5AccountLockedOut", "TRUE"));
                } else {
                    c.modify(dn, replace("pwdAccountLockedTime"), replace("pwdFailureTime"),
                        replace("krb5AccountLockedOut"));
                }
                return null;
            });
    }

    void resetPassword(User user, char[] password) throws SecurityException {
        PolicyStore.get().checkQuality(password);
        withAdmin(UpdateException::new, ErrorIds.USER_UPDATE_FAILED, "reset the password of " + user.getUserId(), c -> {
            c.modify(existing(c, user.getUserId(), user.isSystem()).getDn(),
                replace("userPassword", new String(password)));
            return null;
        });
    }

    /**
     * Checks the user's password by binding as the user. Returns the password-policy warnings of
     * the bind; a wrong password is PasswordException 1013.
     */
    List<Warning> checkPassword(User user, char[] password) throws SecurityException {
        Dn dn = withAdmin(SecurityException::new, ErrorIds.USER_READ_FAILED, "read user " + user.getUserId(),
            c -> existing(c, user.getUserId(), user.isSystem()).getDn());
        if (password == null || password.length == 0) {
            throw new PasswordException(ErrorIds.USER_PW_INVLD, "Password incorrect for " + user.getUserId());
        }
        try (LdapNetworkConnection connection = provider.getUserConnection()) {
            return bind(connection, dn, password, false);
        } catch (LdapException | IOException e) {
            throw new SecurityException(ErrorIds.USER_BIND_FAILED, "Cannot check the password of " + user.getUserId(), e);
        }
    }

    /** The user (carrying the current password) changes their own password, under the directory's policy. */
    void changePassword(User user, char[] newPassword) throws SecurityException {
        Dn dn = withAdmin(SecurityException::new, ErrorIds.USER_READ_FAILED, "read user " + user.getUserId(),
            c -> existing(c, user.getUserId(), user.isSystem()).getDn());
        if (user.getPassword() == null || user.getPassword().length == 0) {
            throw new PasswordException(ErrorIds.USER_PW_INVLD, "Password incorrect for " + user.getUserId());
        }
        PolicyStore.get().checkQuality(newPassword);
        try (LdapNetworkConnection connection = provider.getUserConnection()) {
            bind(connection, dn, user.getPassword(), true);
            ModifyRequest request = new ModifyRequestImpl();
            request.setName(dn);
            request.replace("userPassword", new String(newPassword));
            request.addControl(new PasswordPolicyImpl());
            ModifyResponse response = connection.modify(request);
            if (response.getLdapResult().getResultCode() != ResultCodeEnum.SUCCESS) {
                PasswordPolicyResponse policy = policyResponse(response);
                int errorId = policy == null || policy.getPasswordPolicyError() == null
                    ? ErrorIds.USER_PW_CHANGE_FAILED : errorId(policy.getPasswordPolicyError());
                throw new PasswordException(errorId, "Cannot change the password of " + user.getUserId() + ": "
                    + response.getLdapResult().getDiagnosticMessage());
            }
        } catch (LdapException | IOException e) {
            throw new UpdateException(ErrorIds.USER_PW_CHANGE_FAILED, "Cannot change the password of "
                + user.getUserId(), e);
        }
    }

    /** The administrative roles on the user's entry (either kind when system is null); none without one. */
    List<String> adminRoles(String userId, Boolean system) throws SecurityException {
        return withAdmin(SecurityException::new, ErrorIds.USER_READ_FAILED, "read user " + userId, c -> {
            Entry entry = entry(c, userId, system);
            return entry == null ? new ArrayList<>() : strings(entry, ADMIN_ROLES);
        });
    }

    /** Puts the administrative role on the user's entry, or takes it off. */
    void assignAdminRole(String userId, boolean system, String roleName, boolean assign) throws SecurityException {
        withAdmin(UpdateException::new, ErrorIds.USER_UPDATE_FAILED, (assign ? "assign " : "deassign ") + roleName
            + " to " + userId, c -> {
                Entry entry = assign ? existing(c, userId, system) : entry(c, userId, system);
                boolean held = entry != null
                    && strings(entry, ADMIN_ROLES).stream().anyMatch(roleName::equalsIgnoreCase);
                if (assign && held) {
                    throw new UpdateException(ErrorIds.ARLE_ASSIGN_EXIST, "Administrative role " + roleName
                        + " already assigned to " + userId);
                }
                if (!assign && !held) {
                    throw new UpdateException(ErrorIds.ARLE_DEASSIGN_NOT_EXIST, "Administrative role " + roleName
                        + " not assigned to " + userId);
                }
                c.modify(entry.getDn(), new DefaultModification(assign ? ModificationOperation.ADD_ATTRIBUTE
                    : ModificationOperation.REMOVE_ATTRIBUTE, ADMIN_ROLES, roleName));
                return null;
            });
    }

    /** DNs of the entries that hold the administrative role. */
    List<String> adminRoleUserDns(String roleName) throws SecurityException {
        return withAdmin(SecurityException::new, ErrorIds.USER_SEARCH_FAILED, "search users of " + roleName, c -> {
            List<String> dns = new ArrayList<>();
            for (Entry entry : holders(c, roleName)) {
                dns.add(entry.getDn().getName());
            }
            return dns;
        });
    }

    /** Takes the administrative role off every entry that holds it. */
    void removeAdminRole(String roleName) throws SecurityException {
        withAdmin(UpdateException::new, ErrorIds.USER_UPDATE_FAILED, "deassign " + roleName, c -> {
            for (Entry entry : holders(c, roleName)) {
                c.modify(entry.getDn(), new DefaultModification(ModificationOperation.REMOVE_ATTRIBUTE, ADMIN_ROLES,
                    roleName));
            }
            return null;
        });
    }

    private List<Entry> holders(LdapConnection connection, String roleName) throws LdapException {
        return search(connection, peopleDn, "(" + ADMIN_ROLES + "=" + FilterEncoder.encodeFilterValue(roleName) + ")",
            SearchScope.SUBTREE, "1.1");
    }

    /** Kerberos principals of the people subtree whose name starts with the given text. */
    List<Krb5Principal> principals(String prefix) throws SecurityException {
        String name = prefix == null || prefix.isEmpty() ? "*" : FilterEncoder.encodeFilterValue(prefix) + "*";
        return withAdmin(SecurityException::new, ErrorIds.USER_SEARCH_FAILED, "search principals", c -> {
            List<Krb5Principal> principals = new ArrayList<>();
            for (Entry entry : search(c, peopleDn, "(krb5PrincipalName=" + name + ")", SearchScope.SUBTREE,
                "krb5PrincipalName", "pwdFailureTime")) {
                Krb5Principal principal = new Krb5Principal(entry.get("krb5PrincipalName").getString());
                Attribute failures = entry.get("pwdFailureTime");
                if (failures != null) {
                    principal.setKrbLoginFailedCount(failures.size());
                    for (Value<?> value : failures) {
                        Date time = time(value.getString());
                        if (time != null && (principal.getKrbLastFailedAuth() == null
                            || time.after(principal.getKrbLastFailedAuth()))) {
                            principal.setKrbLastFailedAuth(time);
                        }
                    }
                }
                principals.add(principal);
            }
            return principals;
        });
    }

    private List<Warning> bind(LdapNetworkConnection connection, Dn dn, char[] password, boolean changing)
        throws LdapException, SecurityException {
        BindRequest request = new BindRequestImpl();
        request.setDn(dn);
        request.setCredentials(new String(password));
        request.addControl(new PasswordPolicyImpl());
        BindResponse response = connection.bind(request);
        ResultCodeEnum result = response.getLdapResult().getResultCode();
        PasswordPolicyResponse policy = policyResponse(response);
        PasswordPolicyErrorEnum error = policy == null ? null : policy.getPasswordPolicyError();
        if (result == ResultCodeEnum.INVALID_CREDENTIALS) {
            int errorId = error == PasswordPolicyErrorEnum.ACCOUNT_LOCKED ? ErrorIds.USER_PW_LOCKED
                : error == PasswordPolicyErrorEnum.PASSWORD_EXPIRED ? ErrorIds.USER_PW_EXPIRED : ErrorIds.USER_PW_INVLD;
            throw new PasswordException(errorId, "Authentication failed for " + dn + ": "
                + response.getLdapResult().getDiagnosticMessage());
        }
        if (result != ResultCodeEnum.SUCCESS) {
            throw new SecurityException(ErrorIds.USER_BIND_FAILED, "Bind failed for " + dn + ": "
                + response.getLdapResult().getDiagnosticMessage());
        }
        if (error == PasswordPolicyErrorEnum.CHANGE_AFTER_RESET && !changing) {
            throw new PasswordException(ErrorIds.USER_PW_RESET, "The password of " + dn + " must be changed after reset");
        }
        List<Warning> warnings = new ArrayList<>();
        if (policy != null && policy.getTimeBeforeExpiration() > 0) {
            warnings.add(new Warning(Warning.PASSWORD_EXPIRATION, String.valueOf(policy.getTimeBeforeExpiration())));
        }
        if (policy != null && policy.getGraceAuthNRemaining() >= 0) {
            warnings.add(new Warning(Warning.PASSWORD_GRACE, String.valueOf(policy.getGraceAuthNRemaining())));
        }
        return warnings;
    }

    private static PasswordPolicyResponse policyResponse(Message response) {
        Control control = response.getControl(PasswordPolicy.OID);
        return control instanceof PasswordPolicy && ((PasswordPolicy) control).hasResponse()
            ? ((PasswordPolicy) control).getResponse() : null;
    }

    private static int errorId(PasswordPolicyErrorEnum error) {
        switch (error) {
            case ACCOUNT_LOCKED:
                return ErrorIds.USER_PW_LOCKED;
            case PASSWORD_EXPIRED:
                return ErrorIds.USER_PW_EXPIRED;
            case CHANGE_AFTER_RESET:
                return ErrorIds.USER_PW_RESET;
            case PASSWORD_MOD_NOT_ALLOWED:
                return ErrorIds.USER_PW_MOD_NOT_ALLOWED;
            case MUST_SUPPLY_OLD_PASSWORD:
                return ErrorIds.USER_PW_MUST_SUPPLY_OLD;
            case INSUFFICIENT_PASSWORD_QUALITY:
                return ErrorIds.USER_PW_NSF_QUALITY;
            case PASSWORD_TOO_SHORT:
                return ErrorIds.USER_PW_TOO_SHORT;
            case PASSWORD_TOO_YOUNG:
                return ErrorIds.USER_PW_TOO_YOUNG;
            case PASSWORD_IN_HISTORY:
                return ErrorIds.USER_PW_IN_HISTORY;
            default:
                return ErrorIds.USER_PW_CHANGE_FAILED;
        }
    }

    private User toUser(Entry entry, boolean loadPassword) throws LdapException {
        User user = new User(entry.get("uid").getString(),
            entry.getDn().getParent().getNormName().equalsIgnoreCase(systemDn.getNormName()));
        user.setName(string(entry, "cn"));
        user.setInternalId(string(entry, "ftId"));
        user.setOu(string(entry, "ou"));
        user.setDescription(string(entry, "description"));
        for (String mail : strings(entry, "mail")) {
            user.setEmail(mail);
        }
        for (String phone : strings(entry, "telephoneNumber")) {
            user.setPhone(phone);
        }
        for (String mobile : strings(entry, "mobile")) {
            user.setMobile(mobile);
        }
        user.setGidNumber(string(entry, "gidNumber"));
        user.setUidNumber(string(entry, "uidNumber"));
        for (String prop : strings(entry, "ftProps")) {
            int colon = prop.indexOf(':');
            if (colon > 0) {
                user.addProperty(prop.substring(0, colon), prop.substring(colon + 1));
            }
        }
        user.setCreateTime(string(entry, "createTimestamp"));
        user.setModifyTime(string(entry, "modifyTimestamp"));
        user.setLocked("TRUE".equalsIgnoreCase(string(entry, "krb5AccountLockedOut"))
            || isLocked(string(entry, "pwdAccountLockedTime")));
        if (loadPassword && entry.get("userPassword") != null) {
            user.setPassword(new String(entry.get("userPassword").getBytes(), StandardCharsets.UTF_8).toCharArray());
        }
        return user;
    }

    /** A lock time is permanent, or lasts the default policy's lockout duration. */
    private static boolean isLocked(String lockedTime) {
        if (lockedTime == null) {
            return false;
        }
        if (PERMANENT_LOCK.equals(lockedTime)) {
            return true;
        }
        int duration = PolicyStore.get().lockoutSeconds();
        Date time = time(lockedTime);
        return duration <= 0 || time == null || time.getTime() + duration * 1000L > System.currentTimeMillis();
    }

    private String nextUidNumber(LdapConnection connection) throws LdapException {
        int max = FIRST_UID_NUMBER - 1;
        for (Entry entry : search(connection, peopleDn, "(uidNumber=*)", SearchScope.SUBTREE, "uidNumber")) {
            max = Math.max(max, Integer.parseInt(entry.get("uidNumber").getString()));
        }
        return String.valueOf(max + 1);
    }

    private static List<Entry> search(LdapConnection connection, Dn base, String filter, SearchScope scope,
                                      String... attributes) throws LdapException {
        List<Entry> entries = new ArrayList<>();
        try (EntryCursor cursor = connection.search(base, filter, scope, attributes)) {
            while (cursor.next()) {
                entries.add(cursor.get());
            }
        } catch (CursorException | IOException e) {
            throw new LdapException("Search of " + base + " failed", e);
        }
        return entries;
    }

    private static Date time(String generalizedTime) {
        try {
            return new GeneralizedTime(generalizedTime).getDate();
        } catch (ParseException e) {
            return null;
        }
    }

    private static Modification replace(String attribute, String... values) {
        return new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE, attribute, values);
    }

    private static String string(Entry entry, String attribute) throws LdapException {
        Attribute value = entry.get(attribute);
        return value == null ? null : value.getString();
    }

    private static List<String> strings(Entry entry, String attribute) {
        List<String> values = new ArrayList<>();
        Attribute attr = entry.get(attribute);
        if (attr != null) {
            for (Value<?> value : attr) {
                values.add(value.getString());
            }
        }
        return values;
    }

    private static List<String> props(Properties properties) {
        List<String> values = new ArrayList<>();
        for (String key : properties.stringPropertyNames()) {
            values.add(key + ":" + properties.getProperty(key));
        }
        return values;
    }

    private static void addAll(Entry entry, String attribute, List<String> values) throws LdapException {
        for (String value : values) {
            if (notEmpty(value)) {
                entry.add(attribute, value);
            }
        }
    }

    private static boolean notEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
