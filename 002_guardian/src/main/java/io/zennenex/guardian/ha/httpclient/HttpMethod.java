/*
 * Names HTTP request methods; POST is the only constant.
 */
package io.zennenex.guardian.ha.httpclient;

public enum HttpMethod {
  POST
}
