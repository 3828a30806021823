/*
 * Builds a serialized Kerberos security context for a user. It logs in from a keytab fetched
 * through UserManager, takes the JAAS Subject out of the resulting UserGroupInformation, wraps it,
 * Java-serializes it and returns it Base64-encoded in a SubjectVo. Callers may ask for themselves,
 * or for another user when they hold generateKeytab; without a session, a user name must be given.
 * Users unknown to UserManager are logged in as the guardian service principal, and the requested
 * name is returned with the subject as the proxy user.
 */
package io.zennenex.guardian.core.manager.v2;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.SubjectVo;
import io.zennenex.guardian.common.model.internal.WrapperSubject;
import io.zennenex.guardian.common.model.v2.SessionVo;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.core.aspect.authorization.SelfDefinedAuth;
import io.zennenex.guardian.core.util.v2.AuthUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.security.auth.Subject;

import org.apache.commons.codec.binary.Base64;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("securityContextManagerV2")
public class SecurityContextManager {
    private static final Logger LOG = LoggerFactory.getLogger(SecurityContextManager.class);

    private UserManager userManager;

    public SecurityContextManager(UserManager userManager) {
        this.userManager = userManager;
    }

    @SelfDefinedAuth
    public SubjectVo getSubject(SessionVo sessionVo, String user) throws GuardianException {
        // An empty user means the session's own user; with no session there is nobody to default
        // to, so error 55001 is raised.
        if (StringUtils.isEmpty(user)) {
            if (sessionVo == null) {
                throw new GuardianException(55001, "parameter user is needed");
            } else {
                user = sessionVo.getUserId();
            }
        }

        // Requesting another user's context needs generateKeytab; with a null session this check
        // is not made.
        if (sessionVo != null && !sessionVo.getUserId().equals(user)) {
            if (!AuthUtil.checkAuthorized(sessionVo, "generateKeytab")) {
                throw new GuardianException(403,
                        "User " + sessionVo.getUserId() + " has no the permission to get security context for user "
                                + user);
            }
        }

        // Sets Hadoop's process-wide UGI configuration to Kerberos; the auth_to_local rules map
        // one- and two-component principals to their first component by dropping the realm.
        Configuration conf = new Configuration();
        conf.set("hadoop.security.authentication", "KERBEROS");
        conf.set("hadoop.security.auth_to_local", "RULE:[1:$1@$0](^.*@.*$)s/@.*$//g RULE:[2:$1@$0](^.*@.*$)s/@.*$//g DEFAULT");
        UserGroupInformation.setConfiguration(conf);

        // Keeps the requested name, because user may be replaced by the service principal below.
        String effectiveUser = user;
        // Unknown users are logged in through the guardian service principal and issued as a proxy user
        if (!userManager.userExists(user)) {
            user = "guardian/guardian";
        }

        // The keytab is a file path; the finally block deletes it whether the login succeeds or
        // fails, and a failed delete is only logged.
        String keytab = userManager.getKeytab(null, user);
        UserGroupInformation ugi;
        try {
            ugi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(user, keytab);
        } catch (IOException e) {
            throw new GuardianException(63201, e, user, keytab);
        } finally {
            try {
                Files.delete(Paths.get(keytab));
            } catch (IOException e) {
                LOG.warn("Cannot delete keytab file {}", keytab);
            }
        }

        // The Subject is read through reflection; see getSubjectFromUGI.
        Subject subject = getSubjectFromUGI(ugi);
        WrapperSubject wrapperSubject = new WrapperSubject(subject);

        byte[] serArray;
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // Serializes into memory; any IOException becomes error 63203 carrying the login name.
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(wrapperSubject);
            serArray = bos.toByteArray();
        } catch (IOException e) {
            throw new GuardianException(63203, e, user);
        }

        String base64 = Base64.encodeBase64String(serArray);
        SubjectVo subjectVo;
        // The proxy name is set only when the login was swapped to the service principal and the
        // requested name was not guardian: an unknown alice gives SubjectVo(base64, "alice"), a
        // known alice gives SubjectVo(base64).
        if (!effectiveUser.equals(user) && !effectiveUser.equals("guardian")) {
            LOG.warn("[DANGEROUS] Guardian issues a proxy user {} using guardian/guardian", effectiveUser);
            subjectVo = new SubjectVo(base64, effectiveUser);
        } else {
            subjectVo = new SubjectVo(base64);
        }
        return subjectVo;
    }

    /**
     * Reads the private subject field of UserGroupInformation; any reflective failure, such as the
     * field being absent or inaccessible, becomes error 63202.
     */
    private Subject getSubjectFromUGI(UserGroupInformation ugi) throws GuardianException {
        try {
            Field subjectField = UserGroupInformation.class.getDeclaredField("subject");
            subjectField.setAccessible(true);
            return (Subject) subjectField.get(ugi);
        } catch (Exception e) {
            throw new GuardianException(63202, e);
        }
    }

}
