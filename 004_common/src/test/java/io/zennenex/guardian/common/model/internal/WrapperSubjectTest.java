/*
 * Checks that WrapperSubject carries a javax.security.auth.Subject through Java serialization.
 * roundTrip writes an object to bytes with ObjectOutputStream and reads it back, so each test
 * exercises the real write and read paths. The first test expects the principals and the read-only
 * flag to survive. The second test nulls the wrapper's public-credential set and expects the round
 * trip to fail with a NullPointerException carrying the JDK's own message.
 */
package io.zennenex.guardian.common.model.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;

import org.junit.jupiter.api.Test;

/**
 * Runs on Java 17 with --add-exports java.base/sun.security.util=ALL-UNNAMED (surefire argLine).
 */
class WrapperSubjectTest {

  private static Object roundTrip(Object o) throws IOException, ClassNotFoundException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The output stream is closed, which flushes it, before its bytes are taken. Reading the bytes
    // earlier could miss data still in the buffer.
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(o);
    }
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      return in.readObject();
    }
  }

  @Test
  void subjectSurvivesSerialization() throws Exception {
    KerberosPrincipal alice = new KerberosPrincipal("alice@EXAMPLE.COM");
    // The first argument, true, makes the subject read-only, and the round trip must keep that
    // flag.
    Subject subject = new Subject(true, Collections.singleton(alice), Collections.emptySet(), Collections.emptySet());

    Subject copy = ((WrapperSubject) roundTrip(new WrapperSubject(subject))).toSubject();

    assertEquals(Collections.singleton(alice), copy.getPrincipals());
    assertTrue(copy.isReadOnly());
  }

  @Test
  void missingSetIsRejectedWithTheJdkMessage() {
    WrapperSubject wrapper = new WrapperSubject(new Subject());
    // Sets the field directly, bypassing the constructor, so that serialization meets a null set.
    wrapper.pubCredentials = null;

    NullPointerException e = assertThrows(NullPointerException.class, () -> roundTrip(wrapper));
    assertEquals("invalid null input(s)", e.getMessage());
  }
}
