/*
 * Holds per-route and total connection limits, set through the nested Builder and fixed once build
 * copies them into a new instance.
 */
package io.zennenex.guardian.ha.httpclient;

/**
 * Sizes the connection pool of a client.
 */
public class ConnectionStrategy {
  private final int defaultMaxPerRoute;
  private final int maxTotal;

  /**
   * Copies the builder's values at build time, so later builder calls leave this instance
   * unchanged.
   */
  private ConnectionStrategy(Builder builder) {
    this.defaultMaxPerRoute = builder.defaultMaxPerRoute;
    this.maxTotal = builder.maxTotal;
  }

  public int getDefaultMaxPerRoute() {
    return defaultMaxPerRoute;
  }

  public int getMaxTotal() {
    return maxTotal;
  }

  public static class Builder {
    /**
     * A limit never set keeps Java's default of 0; neither setter checks its value.
     */
    private int defaultMaxPerRoute;
    private int maxTotal;

    public Builder defaultMaxPerRoute(int defaultMaxPerRoute) {
      this.defaultMaxPerRoute = defaultMaxPerRoute;
      return this;
    }

    public Builder maxTotal(int maxTotal) {
      this.maxTotal = maxTotal;
      return this;
    }

    public ConnectionStrategy build() {
      return new ConnectionStrategy(this);
    }
  }
}
