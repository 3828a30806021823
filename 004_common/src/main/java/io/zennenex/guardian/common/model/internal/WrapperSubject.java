package io.zennenex.guardian.common.model.internal;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

import sun.security.util.ResourcesMgr;

/**
 * Serializable snapshot of a Subject's principals, credentials and read-only flag. toSubject
 * rebuilds a Subject from it.
 */
public class WrapperSubject implements Serializable {
    private static final long serialVersionUID = -8896948139391563583L;
    /**
     * A Set that provides the capability for efficiently
     * storing this Subject's Principals.
     *
     * @see Subject#getPrincipals
     * @see Subject#getPrincipals(Class)
     * @serial
     */
    Set<Principal> principals;
    /**
     * A Set that provides the capability for efficiently
     * storing this Subject's public Credentials.
     *
     * @see Subject#getPublicCredentials
     * @see Subject#getPublicCredentials(Class)
     * @serial
     */
    Set<Object> pubCredentials;
    /**
     * A Set that provides the capability for efficiently
     * storing this Subject's private Credentials.
     *
     * @see Subject#getPrivateCredentials
     * @see Subject#getPrivateCredentials(Class)
     * @serial
     */
    Set<Object> privCredentials;
    /**
     * Flag that indicates whether or not this Subject cannot be modified.
     *
     * @serial
     */
    private volatile boolean readOnly = false;

    public WrapperSubject() {
    }

    /**
     * Filters while copying into new sets. Non-serializable principals and public credentials are
     * dropped. Only KerberosTicket private credentials survive. A null subject leaves all three
     * sets null and readOnly false.
     */
    public WrapperSubject(Subject subject) {
        if (subject != null) {
            if (subject.getPrincipals() != null) {
                principals = new HashSet<>();
                for (Principal principal : subject.getPrincipals()) {
                    if (principal instanceof Serializable)
                        principals.add(principal);
                }
            }
            if (subject.getPublicCredentials() != null) {
                pubCredentials = new HashSet<>();
                for (Object object : subject.getPublicCredentials()) {
                    if (object instanceof Serializable)
                        pubCredentials.add(object);
                }
            }
            if (subject.getPrivateCredentials() != null) {
                privCredentials = new HashSet<>();
                for (Object object : subject.getPrivateCredentials()) {
                    if (object instanceof KerberosTicket)
                        privCredentials.add(object);
                }
            }
            // The flag is copied but applies only to the Subject that toSubject builds. The sets
            // here stay modifiable.
            readOnly = subject.isReadOnly();
        }
    }

    /**
     * Subject's constructor rejects null sets with NullPointerException. An instance made with the
     * no-arg constructor or from a null subject therefore cannot be converted. A read-only
     * snapshot yields a read-only Subject.
     */
    public Subject toSubject() {
        return new Subject(readOnly, principals, pubCredentials, privCredentials);
    }

    /**
     * Write this object out to a stream (i.e., serialize it).
     */
    private void writeObject(ObjectOutputStream oos)
            throws IOException {

        // Holds the principals lock for the whole write. principals must be non-null, or the
        // synchronized block throws NullPointerException.
        synchronized (principals) {
            oos.defaultWriteObject();
        }
    }

    /**
     * Reads this object from a stream (i.e., deserializes it)
     */
    private void readObject(ObjectInputStream s)
            throws IOException, ClassNotFoundException {

        // Fields are read by name, so their order in the stream does not matter. Absent fields
        // fall back to the given defaults.
        ObjectInputStream.GetField gf = s.readFields();

        // Read in the readOnly, principals, pubCredentials, and
        // privCredentials
        readOnly = gf.get("readOnly", false);

        @SuppressWarnings("unchecked")
        Set<Principal> inputPrincs = (Set<Principal>) gf.get("principals", null);
        // Each set must be present and non-null. A missing one stops deserialization with
        // NullPointerException instead of leaving a half-filled object.
        if (inputPrincs == null) {
            throw new NullPointerException(ResourcesMgr.getString("invalid.null.input.s."));
        }
        this.principals = inputPrincs;

        @SuppressWarnings("unchecked")
        Set<Object> inputPubCredentials = (Set<Object>) gf.get("pubCredentials", null);
        if (inputPubCredentials == null) {
            throw new NullPointerException(ResourcesMgr.getString("invalid.null.input.s."));
        }
        this.pubCredentials = inputPubCredentials;

        @SuppressWarnings("unchecked")
        Set<Object> inputPrivCredentials = (Set<Object>) gf.get("privCredentials", null);
        if (inputPrivCredentials == null) {
            throw new NullPointerException(ResourcesMgr.getString("invalid.null.input.s."));
        }

        // The sets are taken as read, without the type filtering the Subject constructor applies.
        privCredentials = inputPrivCredentials;

    }
}
