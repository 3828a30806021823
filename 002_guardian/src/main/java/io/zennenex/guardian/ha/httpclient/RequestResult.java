package io.zennenex.guardian.ha.httpclient;

/**
 * The outcome of a request a server answered: the decoded result of a success, or the error made
 * from a failure response.
 *
 * @param <R> the result type.
 * @param <E> the error type.
 */
public class RequestResult<R, E extends Exception> {
  private final R result;
  private final E error;

  public RequestResult(R result, E error) {
    this.result = result;
    this.error = error;
  }

  public R getResult() {
    return result;
  }

  /**
   * @return the error, or null when the server answered with success.
   */
  public E getError() {
    return error;
  }
}
