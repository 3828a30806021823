/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.DefaultModification;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.entry.Modification;
import org.apache.directory.api.ldap.model.entry.ModificationOperation;
import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.api.ldap.model.name.Rdn;
import org.apache.directory.fortress.core.FinderException;
import org.apache.directory.fortress.core.PasswordException;
import org.apache.directory.fortress.core.SecurityException;
import org.apache.directory.fortress.core.UpdateException;
import org.apache.directory.fortress.core.model.PwPolicy;

/**
 * Password policies are the directory's own (ApacheDS's ads-passwordPolicy entries under its
 * authentication interceptor), which the directory applies to binds and to users' own password
 * changes. The two attributes ApacheDS lacks (minClasses, pwdInHistoryDuration) are kept here;
 * minLength and minClasses are checked on every password the stand-in writes.
 */
final class PolicyStore {
    private static final String POLICIES =
        "ou=passwordPolicies,ads-interceptorId=authenticationInterceptor,ou=interceptors,"
            + "ads-directoryServiceId=default,ou=config";
    private static final String DEFAULT = "default";
    private static final PolicyStore INSTANCE = new PolicyStore();

    /**
     * In this stub, the minimum character classes and the password history duration are kept only
     * in this process's memory, keyed by the lower-cased policy name. They are lost on restart and
     * are not shared with other processes. The library, by contrast, keeps all of a policy's
     * attributes in the directory.
     */
    private final Map<String, Short> minClasses = new ConcurrentHashMap<>();
    private final Map<String, Integer> inHistoryDurations = new ConcurrentHashMap<>();

    private PolicyStore() {
    }

    static PolicyStore get() {
        return INSTANCE;
    }

    PwPolicy read(String name) throws SecurityException {
        Entry entry = DirectoryUsers.get().withAdmin(SecurityException::new, ErrorIds.PSWD_READ_FAILED,
            "read password policy " + name, c -> c.lookup(dn(name)));
        if (entry == null) {
            throw new FinderException(ErrorIds.PSWD_NOT_FOUND, "Password policy " + name + " not found");
        }
        PwPolicy policy = new PwPolicy(name);
        policy.setMinAge(number(entry, "ads-pwdMinAge", Integer::valueOf));
        policy.setMaxAge(number(entry, "ads-pwdMaxAge", Long::valueOf));
        policy.setInHistory(number(entry, "ads-pwdInHistory", Short::valueOf));
        policy.setCheckQuality(number(entry, "ads-pwdCheckQuality", Short::valueOf));
        policy.setMinLength(number(entry, "ads-pwdMinLength", Short::valueOf));
        policy.setExpireWarning(number(entry, "ads-pwdExpireWarning", Long::valueOf));
        policy.setGraceLoginLimit(number(entry, "ads-pwdGraceAuthNLimit", Short::valueOf));
        policy.setLockout(number(entry, "ads-pwdLockout", Boolean::valueOf));
        policy.setLockoutDuration(number(entry, "ads-pwdLockoutDuration", Integer::valueOf));
        policy.setMaxFailure(number(entry, "ads-pwdMaxFailure", Short::valueOf));
        policy.setFailureCountInterval(number(entry, "ads-pwdFailureCountInterval", Short::valueOf));
        policy.setMustChange(number(entry, "ads-pwdMustChange", Boolean::valueOf));
        policy.setAllowUserChange(number(entry, "ads-pwdAllowUserChange", Boolean::valueOf));
        policy.setSafeModify(number(entry, "ads-pwdSafeModify", Boolean::valueOf));
        policy.setMinClasses(minClasses.get(name.toLowerCase()));
        policy.setPwdInHistoryDuration(inHistoryDurations.get(name.toLowerCase()));
        return policy;
    }

    /** Writes the attributes the policy carries; null ones stay as they are. */
    void update(PwPolicy policy) throws SecurityException {
        String name = policy.getName();
        read(name);
        List<Modification> mods = new ArrayList<>();
        replace(mods, "ads-pwdMinAge", policy.getMinAge());
        replace(mods, "ads-pwdMaxAge", policy.getMaxAge());
        replace(mods, "ads-pwdInHistory", policy.getInHistory());
        replace(mods, "ads-pwdCheckQuality", policy.getCheckQuality());
        replace(mods, "ads-pwdMinLength", policy.getMinLength());
        replace(mods, "ads-pwdExpireWarning", policy.getExpireWarning());
        replace(mods, "ads-pwdGraceAuthNLimit", policy.getGraceLoginLimit());
        replace(mods, "ads-pwdLockout", policy.getLockout());
        replace(mods, "ads-pwdLockoutDuration", policy.getLockoutDuration());
        replace(mods, "ads-pwdMaxFailure", policy.getMaxFailure());
        replace(mods, "ads-pwdFailureCountInterval", policy.getFailureCountInterval());
        replace(mods, "ads-pwdMustChange", policy.getMustChange());
        replace(mods, "ads-pwdAllowUserChange", policy.getAllowUserChange());
        replace(mods, "ads-pwdSafeModify", policy.getSafeModify());
        if (!mods.isEmpty()) {
            DirectoryUsers.get().withAdmin(UpdateException::new, ErrorIds.PSWD_UPDATE_FAILED,
                "update password policy " + name, c -> {
                    c.modify(dn(name), mods.toArray(new Modification[0]));
                    return null;
                });
        }
        if (policy.getMinClasses() != null) {
            minClasses.put(name.toLowerCase(), policy.getMinClasses());
        }
        if (policy.getPwdInHistoryDuration() != null) {
            inHistoryDurations.put(name.toLowerCase(), policy.getPwdInHistoryDuration());
        }
    }

    /**
     * Checks a new password against the default policy's minimum length and minimum number of
     * character classes (lower case, upper case, digits, others).
     */
    void checkQuality(char[] password) throws SecurityException {
        if (password == null) {
            return;
        }
        PwPolicy policy = read(DEFAULT);
        if (policy.getMinLength() != null && password.length < policy.getMinLength()) {
            throw new PasswordException(ErrorIds.USER_PW_TOO_SHORT,
                "The password should have at least " + policy.getMinLength() + " characters");
        }
        if (policy.getMinClasses() != null) {
            boolean lower = false;
            boolean upper = false;
            boolean digit = false;
            boolean other = false;
            for (char ch : password) {
                lower |= Character.isLowerCase(ch);
                upper |= Character.isUpperCase(ch);
                digit |= Character.isDigit(ch);
                other |= !Character.isLetterOrDigit(ch);
            }
            int classes = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
            if (classes < policy.getMinClasses()) {
                throw new PasswordException(ErrorIds.USER_PW_NSF_QUALITY,
                    "The password should mix at least " + policy.getMinClasses() + " kinds of characters");
            }
        }
    }

    /** The default policy's lockout duration in seconds (0: until unlocked). */
    int lockoutSeconds() {
        try {
            Integer duration = read(DEFAULT).getLockoutDuration();
            return duration == null ? 0 : duration;
        } catch (SecurityException e) {
            return 0;
        }
    }

    private static Dn dn(String name) throws LdapInvalidDnException {
        return new Dn(new Rdn("ads-pwdId", name), new Dn(POLICIES));
    }

    private static <T> T number(Entry entry, String attribute, Function<String, T> parse) {
        Attribute value = entry.get(attribute);
        try {
            return value == null ? null : parse.apply(value.getString().trim());
        } catch (Exception e) {
            return null;
        }
    }

    private static void replace(List<Modification> mods, String attribute, Object value) {
        if (value != null) {
            String text = value instanceof Boolean ? ((Boolean) value ? "TRUE" : "FALSE") : value.toString();
            mods.add(new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE, attribute, text));
        }
    }
}
