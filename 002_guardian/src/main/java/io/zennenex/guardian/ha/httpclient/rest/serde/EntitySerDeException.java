package io.zennenex.guardian.ha.httpclient.rest.serde;

public class EntitySerDeException extends Exception {

  public EntitySerDeException(String message, Throwable cause) {
    super(message, cause);
  }
}
