/*
 * Checks how error codes turn into messages: parameters fill the code's template, an unknown code
 * falls back to its parameters, and each public constant of ErrorCodes has a non-empty message.
 */
package io.zennenex.guardian.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import io.zennenex.guardian.common.exception.ErrorCodes;
import io.zennenex.guardian.common.exception.GuardianException;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class ResourceUtilTest {

  @Test
  void messagesTakeTheParamsOfTheCode() {
    assertEquals("Field userName must not be empty", ResourceUtil.getErrorMessage("55006", "userName"));
    // The parameters go in as type then name, but the template puts the name first. getMessage
    // also adds the "ErrorCode: ..., ErrorMessage: " prefix.
    assertEquals("ErrorCode: 56001, ErrorMessage: Service hdfs1 of type HDFS is not registered",
        new GuardianException(56001, "HDFS", "hdfs1").getMessage());
    // getErrorMessage gives the bare text, without the prefix that getMessage adds.
    assertEquals("Access token does not exist", new GuardianException(63101).getErrorMessage());
  }

  @Test
  void unknownCodeGivesTheParamsJoined() {
    // With no template for the code, the parameters are joined with no separator.
    assertEquals("ab", ResourceUtil.getErrorMessage("99999", "a", "b"));
  }

  @Test
  void everyErrorCodeHasAMessage() throws IllegalAccessException {
    // getFields lists only public fields, and getInt(null) needs each one to be a static int.
    for (Field field : ErrorCodes.class.getFields()) {
      String name = field.getName();
      // These three constants are skipped, so they need no message.
      if (name.equals("OK") || name.equals("TRUE") || name.equals("FALSE")) {
        continue;
      }
      String code = String.valueOf(field.getInt(null));
      assertNotEquals("", ResourceUtil.getErrorMessage(code), name + " has no message");
    }
  }
}
