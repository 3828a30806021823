/*
 * Plain holder for one page of items and a cookie string. GuardianClient.getUsers(pageSize,
 * cookie, detailInfo) both returns it and accepts a cookie.
 */
package io.zennenex.guardian.client;

import java.util.List;

@Deprecated
public class PageSearchResult<T> {
  private String cookie;
  private List<T> body;

  public PageSearchResult() {

  }

  public PageSearchResult(String cookie, List<T> body) {
    this.cookie = cookie;
    this.body = body;
  }

  public void setCookie(String cookie) {
    this.cookie = cookie;
  }

  public String getCookie() {
    return cookie;
  }

  public void setBody(List<T> body) {
    this.body = body;
  }

  public List<T> getBody() {
    return body;
  }
}
