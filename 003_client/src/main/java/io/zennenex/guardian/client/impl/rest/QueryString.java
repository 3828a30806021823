package io.zennenex.guardian.client.impl.rest;

/**
 * Builds the query part of a URL, "?name=value&name=value", with names and values URL-encoded in
 * UTF-8. A name may be added several times (one dataSource parameter per path segment). A null
 * value adds nothing, so the server applies its default for that parameter. With nothing added the
 * string is empty.
 */
class QueryString {
  private final StringBuilder sb = new StringBuilder();

  public QueryString add(String name, Object value) {
    if (value == null) {
      return this;
    }
    sb.append(sb.length() == 0 ? '?' : '&')
        .append(AbstractGuardianClient.encode(name))
        .append('=')
        .append(AbstractGuardianClient.encode(String.valueOf(value)));
    return this;
  }

  @Override
  public String toString() {
    return sb.toString();
  }
}
