/*
 * Turns a requested user into a Base64 string holding a Java-serialized Kerberos Subject.
 * getSubjetVo first resolves and authorizes the target user. It then resets Hadoop's process-wide
 * UGI configuration, logs in from a keytab path supplied by the shared UserManager and deletes
 * that keytab. It reads the Subject out of the resulting UserGroupInformation by reflection in
 * getSubjectFromUGI and serializes it inside a WrapperSubject. When the fallback principal stands
 * in for the user, the returned SubjectVo also records the requested name.
 */
package io.zennenex.guardian.core.manager;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.SubjectVo;
import io.zennenex.guardian.common.model.internal.WrapperSubject;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.core.util.AuthUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.security.auth.Subject;

import org.apache.commons.codec.binary.Base64;
import org.apache.directory.fortress.core.model.Session;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Logs in with the user's keytab (or the guardian principal if the user does not exist),
// then wraps and serializes the resulting subject.
@Deprecated
public class SecurityContextManager {
    private static final Logger LOG = LoggerFactory.getLogger(SecurityContextManager.class);
    /**
     * Eager singleton built at class load; the private constructor leaves getInstance as the only
     * way to obtain it.
     */
    private static final SecurityContextManager instance = new SecurityContextManager();
    UserManager userManager = UserManager.getInstance();

    public static SecurityContextManager getInstance() {
        return instance;
    }

    private SecurityContextManager() {
    }

    /**
     * Get user subject from kerberos.
     *
     * @param session the operator issues the command
     * @param user    user name
     * @return the serialized subject
     */
    public SubjectVo getSubjetVo(Session session, String user)
            throws GuardianException {
        // An empty or null user means the caller's own session user, so without a session there is
        // no one to resolve and the call fails with 55001.
        if (StringUtils.isEmpty(user)) {
            if (session == null) {
                throw new GuardianException(55001, new String[]{"parameter user is needed"});
            }
            user = session.getUserId();
        }
        // Guardian should check, all Guardian users can only get their security context.
        // If a user want to get another's, he needs permission generateKeytab
        if (session != null && !session.getUserId().equals(user) &&
                !AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.AdminMgrImpl",
                        "generateKeytab")) {
            // Reached only when a session exists, names a different user and lacks generateKeytab.
            // Asking for your own user needs no permission, and with a null session no check runs
            // at all.
            throw new GuardianException(403,
                    new String[]{"User " + session.getUserId() + " has no the permission to " +
                            "get security context for user " + user});
        }

        // UserGroupInformation.setConfiguration is static, so this resets Kerberos settings for
        // the whole process on every call. The two auth_to_local rules strip everything from the
        // '@' on for one- and two-component principals.
        Configuration conf = new Configuration();
        conf.set("hadoop.security.authentication", "KERBEROS");
        conf.set("hadoop.security.auth_to_local",
                "RULE:[1:$1@$0](^.*@.*$)s/@.*$//g "
                        + "RULE:[2:$1@$0](^.*@.*$)s/@.*$//g "
                        + "DEFAULT");
        UserGroupInformation.setConfiguration(conf);

        // Remember the requested name, since user may be swapped for the fallback principal below.
        String effectiveUser = user;
        if (!userManager.userExists(user)) { // user does not exist, use guardian
            user = "guardian/guardian";
        }

        // The returned value is treated as a file path: it is handed to the keytab login and then
        // deleted.
        String keytab = userManager.getKeytab(null, user);
        UserGroupInformation ugi;
        try {
            ugi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(user, keytab);
        } catch (IOException e) {
            throw new GuardianException(63201, e, new String[]{user, keytab});
        } finally {
            // Runs whether login succeeded or threw, so the keytab file does not outlive this
            // call; a failed delete is only logged.
            try { Files.delete(Paths.get(keytab)); }
            catch (IOException e) { LOG.warn("Cannot delete keytab file {}", keytab); }
        }

        // Failures here surface as 63202, after the keytab file has already been removed.
        Subject subject = getSubjectFromUGI(ugi);
        WrapperSubject wrapperSubject = new WrapperSubject(subject);
        byte[] serArray;
        try {
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                // Any IOException while serializing the wrapper is reported as 63203 with the
                // logged-in principal, which may be guardian/guardian rather than the requested
                // user.
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(wrapperSubject);
                serArray = bos.toByteArray();
            }
        } catch (IOException e) {
            throw new GuardianException(63203, e, new String[]{user});
        }

        String base64 = Base64.encodeBase64String(serArray);
        SubjectVo subjectVo;
        // Example: a requested 'alice' who does not exist logs in as guardian/guardian, so
        // effectiveUser differs and the result carries 'alice' as a proxied user. If 'alice'
        // exists, both names match and only the Subject is returned. A request for 'guardian' that
        // falls back is also returned without a proxy name.
        if (!effectiveUser.equals(user) && !effectiveUser.equals("guardian")) {
            LOG.warn("[DANGEROUS] Guardian issues a proxy user {} using guardian/guardian", effectiveUser);
            subjectVo = new SubjectVo(base64, effectiveUser);
        } else {
            subjectVo = new SubjectVo(base64);
        }
        return subjectVo;
    }

    private Subject getSubjectFromUGI(UserGroupInformation ugi) throws GuardianException {
        try {
            // Reads UserGroupInformation's private 'subject' field. Any failure, such as the field
            // being absent or access being refused, becomes GuardianException 63202 with no
            // arguments.
            Field subjectField = UserGroupInformation.class.getDeclaredField("subject");
            subjectField.setAccessible(true);
            return (Subject) subjectField.get(ugi);
        } catch (Exception e) {
            throw new GuardianException(63202, e, new String[0]);
        }
    }
}
