/*
 * Sends JSON REST calls to a list of equivalent server base URLs, failing over between them and
 * logging in with SPNEGO when asked. The public get/post/put/delete methods each choose how the
 * response body is consumed and all funnel into requestWithHA. That method walks the nodes
 * starting at firstAvailable, retries some transport errors on the same node, and maps HTTP status
 * codes to a result or a GuardianClientException. The shared cookieStore is filled by loginSpnego
 * and sent with requests unless cookies are skipped. Per-call thread-local options are cleared
 * after every request, and setSpnegoAuthenticator must precede loginSpnego.
 */
package io.zennenex.guardian.client.impl.rest;

import io.zennenex.guardian.client.impl.auth.SpnegoAuthenticator;
import io.zennenex.guardian.com.fasterxml.jackson.annotation.JsonInclude;
import io.zennenex.guardian.com.fasterxml.jackson.core.type.TypeReference;
import io.zennenex.guardian.com.fasterxml.jackson.databind.DeserializationFeature;
import io.zennenex.guardian.com.fasterxml.jackson.databind.ObjectMapper;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.org.apache.http.Header;
import io.zennenex.guardian.org.apache.http.HttpEntity;
import io.zennenex.guardian.org.apache.http.HttpResponse;
import io.zennenex.guardian.org.apache.http.NoHttpResponseException;
import io.zennenex.guardian.org.apache.http.client.CookieStore;
import io.zennenex.guardian.org.apache.http.client.HttpClient;
import io.zennenex.guardian.org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import io.zennenex.guardian.org.apache.http.client.methods.HttpGet;
import io.zennenex.guardian.org.apache.http.client.methods.HttpPost;
import io.zennenex.guardian.org.apache.http.client.methods.HttpPut;
import io.zennenex.guardian.org.apache.http.client.methods.HttpRequestBase;
import io.zennenex.guardian.org.apache.http.conn.ConnectionPoolTimeoutException;
import io.zennenex.guardian.org.apache.http.conn.scheme.PlainSocketFactory;
import io.zennenex.guardian.org.apache.http.conn.scheme.Scheme;
import io.zennenex.guardian.org.apache.http.conn.scheme.SchemeRegistry;
import io.zennenex.guardian.org.apache.http.conn.ssl.SSLSocketFactory;
import io.zennenex.guardian.org.apache.http.cookie.Cookie;
import io.zennenex.guardian.org.apache.http.entity.ContentType;
import io.zennenex.guardian.org.apache.http.entity.StringEntity;
import io.zennenex.guardian.org.apache.http.impl.client.BasicCookieStore;
import io.zennenex.guardian.org.apache.http.impl.client.DefaultHttpClient;
import io.zennenex.guardian.org.apache.http.impl.conn.PoolingClientConnectionManager;
import io.zennenex.guardian.org.apache.http.params.BasicHttpParams;
import io.zennenex.guardian.org.apache.http.params.HttpParams;
import io.zennenex.guardian.org.apache.http.protocol.BasicHttpContext;
import io.zennenex.guardian.org.apache.http.protocol.HttpContext;
import io.zennenex.guardian.org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-call options live in thread locals, so concurrent callers on one instance do not see each
 * other's skipCookie or header choices; the global variants apply to every thread.
 */
public class RestClient implements IRestClient{
  private static final Logger LOG = LoggerFactory.getLogger(RestClient.class);
  private static final ContentType DEFAULT_CONTENT_TYPE = ContentType.APPLICATION_JSON;

  private static final int HTTP_OK = 200;
  private static final int HTTP_CREATED = 201;
  private static final int HTTP_UNAUTH = 401;
  private static final int HTTP_FORBIDDEN = 403;
  private static final int HTTP_REDIRECTION = 302;
  /**
   * Extra attempts on the same node: the counter goes 5,4,...,1 before each retry and 0 stops it,
   * so a node gets at most 6 tries for retryable errors.
   */
  private static final int LOCAL_RETRY_TIMES = 5;

  /**
   * Holds the SPNEGO cookies added by loginSpnego0 and is attached to each request context unless
   * cookies are skipped, so responses can also update it.
   */
  private CookieStore cookieStore;
  private HttpClient httpClient;
  private final ObjectMapper jsonParser;

  private final List<String> baseUrls;
  private final int numOfNodes;
  /**
   * Index into baseUrls where the next request or login starts its round; set to the node that
   * last returned any HTTP response or SPNEGO cookies.
   */
  private int firstAvailable = 0;
  private SpnegoAuthenticator spnegoAuthenticator;

    /* lock used to ensure only one thread does spnego login at a time*/
    private Lock spnegoLoginLock = new ReentrantLock(true);
    /**
     * Signalled by the thread that finishes loginSpnego0 so that waiting login callers can return;
     * spnegoOnGoing is read and written only while holding spnegoLoginLock.
     */
    private Condition condition = spnegoLoginLock.newCondition();
    private boolean spnegoOnGoing = false;
    /**
     * Milliseconds a second login caller waits for an ongoing login before failing with 50111.
     */
    private long spnegoWaitTimeout;

    /**
     * One-shot flag for the calling thread's next request; the initial false keeps get() from
     * returning null when unboxed in isWithoutCookie.
     */
    private final ThreadLocal<Boolean> withoutCookie;
  /**
   * Headers for the calling thread's next request only; no initial value, so get() yields null
   * until withAdditionalHeaders is called.
   */
  private final ThreadLocal<Header[]> additionalHeaders;

  private boolean withoutCookieGlobally;
  private Header[] additionalHeadersGlobally;

  /**
   * Relative paths are appended directly to each base URL, so with an empty list every request and
   * login loops zero times and fails with 61000 and a null cause.
   */
  public RestClient(
      List<String> baseUrls,
      Integer connectionTimeout,
      Integer socketTimeout,
      long connManagerTimeout,
      int maxPerRoute,
      int maxTotal,
      long spnegoWaitTimeout) {
    this.baseUrls = baseUrls;
    this.numOfNodes = baseUrls.size();

    HttpParams httpParams = new BasicHttpParams();
    // These are the legacy HttpClient parameter keys; connManagerTimeout bounds the wait for a
    // pooled connection, and exceeding it raises ConnectionPoolTimeoutException, which
    // requestWithHA retries locally.
    httpParams.setParameter("http.connection.timeout", connectionTimeout);
    httpParams.setParameter("http.socket.timeout", socketTimeout);
    httpParams.setParameter("http.conn-manager.timeout", connManagerTimeout);


        this.spnegoWaitTimeout = spnegoWaitTimeout;

    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register(
        new Scheme("http", 80, PlainSocketFactory.getSocketFactory())
    );
    try {
      // Null key and trust managers make the TLS context use the JVM defaults, so no client
      // certificate is presented; if setup fails only plain http URLs can be reached.
      SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
      sslContext.init(null, null, new SecureRandom());
      SSLSocketFactory sf = new SSLSocketFactory(
          sslContext, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
      schemeRegistry.register(new Scheme("https", 443, sf));
    } catch (NoSuchAlgorithmException | KeyManagementException e) {
      LOG.error("Failed to register https scheme. Https requests will not work: {}", e.getMessage());
    }
    // maxPerRoute caps connections to one node and maxTotal caps the pool across all nodes.
    PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager(schemeRegistry);
    connectionManager.setDefaultMaxPerRoute(maxPerRoute);
    connectionManager.setMaxTotal(maxTotal);

    this.cookieStore = new BasicCookieStore();
    this.httpClient = new DefaultHttpClient(connectionManager, httpParams);
    ((DefaultHttpClient)this.httpClient).setRedirectStrategy(new ForbidRedirectStrategy());

    this.jsonParser = new ObjectMapper();
    // Null fields are left out of request bodies, and unknown fields in responses are ignored
    // instead of failing deserialization.
    this.jsonParser.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    this.jsonParser.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    this.withoutCookie = new ThreadLocal<Boolean>() {
      @Override
      protected Boolean initialValue() {
        return false;
      }
    };
    this.additionalHeaders = new ThreadLocal<>();
  }

  @Override
  public <T> T get(String url, InputStreamConsumer<T> processor) throws GuardianClientException {
    return requestProcessingInputStream(HttpMethod.GET, url, null, processor);
  }

  @Override
  public <T> T get(String url, TypeReference<T> requestedType) throws GuardianClientException {
    return requestReturningEntity(HttpMethod.GET, url, null, requestedType);
  }

  @Override
  public void post(String url) throws GuardianClientException {
    // Null input means no entity is attached, so the POST is sent without a body.
    post(url, null);
  }

  @Override
  public void post(String url, Object input) throws GuardianClientException {
    requestReturningNothing(HttpMethod.POST, url, input);
  }

  @Override
  public <T> T post(String url, Object input, InputStreamConsumer<T> processor) throws GuardianClientException {
    return requestProcessingInputStream(HttpMethod.POST, url, input, processor);
  }

  @Override
  public <T> T post(String url, Object input, TypeReference<T> requestedType) throws GuardianClientException {
    return requestReturningEntity(HttpMethod.POST, url, input, requestedType);
  }

  @Override
  public void put(String url) throws GuardianClientException {
    put(url, null);
  }

  @Override
  public void put(String url, Object input) throws GuardianClientException {
    requestReturningNothing(HttpMethod.PUT, url, input);
  }

  @Override
  public <T> T put(String url, Object input, TypeReference<T> requestedType) throws GuardianClientException {
    return requestReturningEntity(HttpMethod.PUT, url, input, requestedType);
  }

  @Override
  public void delete(String url) throws GuardianClientException {
    // DELETE is built as HttpDeleteWithBody, an HttpPost subclass, so a non-null input can be
    // attached as a body.
    delete(url, null);
  }

  @Override
  public void delete(String url, Object input) throws GuardianClientException {
    requestReturningNothing(HttpMethod.DELETE, url, input);
  }

  /**
   * Only one thread runs loginSpnego0 at a time; a thread arriving meanwhile waits up to
   * spnegoWaitTimeout ms and then returns without logging in itself, whether or not the running
   * login succeeded. Timing out or being interrupted throws 50111.
   */
  public void loginSpnego() throws GuardianClientException {
    final boolean isDebug = LOG.isDebugEnabled();
    spnegoLoginLock.lock();
    try {
        if (!spnegoOnGoing) {
            if (isDebug) {
                LOG.debug("Thread {} is about to perform SPNEGO login.", Thread.currentThread());
            }
            // Set under the lock so later callers take the waiting branch until the finally block
            // below clears it.
            spnegoOnGoing = true;
        } else {
            if (isDebug) {
                LOG.debug("Thread {} is waiting for SPNEGO login to complete.", Thread.currentThread());
            }
            try {
                // await releases the lock while waiting and returns false when the time runs out
                // before signalAll.
                if (!condition.await(spnegoWaitTimeout, TimeUnit.MILLISECONDS)) {
                    throw new GuardianClientException(50111,"SPNEGO wait timeout.");
                }

                if (isDebug) {
                    LOG.debug("Thread {} has done waiting for SPNEGO login to complete.", Thread.currentThread());
                }
                return;
            } catch (InterruptedException ie) {
                if (isDebug) {
                    LOG.debug("Thread {} encountered timeout on condition await for SPNEGO login. Timeout is {} milliseconds.",
                            Thread.currentThread(), spnegoWaitTimeout);
                }
                throw new GuardianClientException(50111,ie);
            }
        }
    } finally {
        spnegoLoginLock.unlock();
    }
    // the lock is released here so other login requests can wait on the condition until loginSpnego0 finishes
    try {
        loginSpnego0();
    } finally {
        // Runs even when loginSpnego0 throws; without it spnegoOnGoing would stay true and every
        // later login would wait and time out.
        spnegoLoginLock.lock();

        if (isDebug) {
            LOG.debug("Thread {} has done performing SPNEGO login.", Thread.currentThread());
        }
        spnegoOnGoing = false;
        condition.signalAll();

        spnegoLoginLock.unlock();
    }

  }

  /**
   * Tries nodes round-robin from firstAvailable, e.g. with 3 nodes and firstAvailable 2 the order
   * is 2,0,1. The first node that yields cookies stores them and pins firstAvailable. IOException
   * moves on to the next node, while GuardianClientException pins that node and stops at once. If
   * every node fails, 61000 is thrown with the last IOException.
   */
  private void loginSpnego0() throws GuardianClientException {
    IOException exception = null;
    int firstIndex = firstAvailable;

    for (int i = 0; i < numOfNodes; i++) {
      int index = (firstIndex + i) % numOfNodes;
      String baseUrl = baseUrls.get(index);
      try {
        List<Cookie> cookies = spnegoAuthenticator.doSpnegoSequence(baseUrl);
        // Update firstAvailable only when getting cookie successfully.
        firstAvailable = index;
        for (Cookie cookie : cookies) {
          cookieStore.addCookie(cookie);
        }
        return;
      } catch (IOException ioe) {
        boolean retry = i != numOfNodes - 1;
        if (retry) {
          LOG.warn("SPNEGO login failed with {} and will be retried on next server.", baseUrl, ioe);
        } else {
          LOG.error("SPNEGO login failed with {} and no more servers to retry the request!", baseUrl, ioe);
        }
        if (exception != null) {
          // Chains failures: each newer exception carries the previous one as suppressed, so the
          // final cause lists every node's error.
          ioe.addSuppressed(exception);
        }
        exception = ioe;
      } catch (GuardianClientException gce) {
        firstAvailable = index;
        LOG.error("SPNEGO login caught GuardianClientException.", gce);
        throw gce;
      }
    }
    throw new GuardianClientException(61000, exception);
  }

  public void setSpnegoAuthenticator(SpnegoAuthenticator spnegoAuthenticator) {
    this.spnegoAuthenticator = spnegoAuthenticator;
  }

  /**
   * Affects only the calling thread's next request; requestWithHA resets it in its finally block.
   */
  public RestClient skipCookie() {
    withoutCookie.set(true);
    return this;
  }

  /**
   * Used for the calling thread's next request only; these headers are added after the global
   * ones, so a same-named thread header wins.
   */
  public RestClient withAdditionalHeaders(Header ... headers) {
    additionalHeaders.set(headers);
    return this;
  }

  public RestClient skipCookieGlobally(boolean skipCookie) {
    this.withoutCookieGlobally = skipCookie;
    return this;
  }

  public RestClient withAdditionalHeadersGlobally(Header ... headers) {
    this.additionalHeadersGlobally = headers;
    return this;
  }

  /**
   * Package-private counterpart that clears the global headers for all threads.
   */
  RestClient withNoAdditionalHeadersGlobally() {
    this.additionalHeadersGlobally = null;
    return this;
  }


  /**
   * Returns the value of the first cookie whose name matches case-sensitively, or an empty string
   * when none matches.
   */
  public String getCookie(String name) {
    String token = "";
    List<Cookie> cookies = this.cookieStore.getCookies();
    if (cookies != null) {
      for (Cookie cookie : cookies) {
        if (cookie.getName().equals(name)) {
          token = cookie.getValue();
          break;
        }
      }
    }

    return token;
  }

  /**
   * Consuming the body fully lets the pooled connection be reused before the stream is closed.
   */
  private void requestReturningNothing(HttpMethod httpMethod, String url, Object input) throws GuardianClientException {
    requestWithHA(httpMethod, url, input, new HttpRepEntityConsumer<Void>() {
      @Override
      public Void consume(HttpEntity repEntity) throws IOException {
        EntityUtils.consume(repEntity);
        return null;
      }
    });
  }

  /**
   * Reads the whole body as text before parsing; an empty body yields null instead of an error.
   */
  private <T> T requestReturningEntity(HttpMethod httpMethod, final String url, Object input, final TypeReference<T> requestedType)
      throws GuardianClientException {
    return requestWithHA(httpMethod, url, input, new HttpRepEntityConsumer<T>() {
      @Override
      public T consume(HttpEntity repEntity) throws GuardianClientException, IOException {
        return toObject(EntityUtils.toString(repEntity), requestedType);
      }
    });
  }

  /**
   * The stream is closed by requestWithHA after the consumer returns, so the consumer must finish
   * reading before returning and must not keep the stream.
   */
  private <T> T requestProcessingInputStream(HttpMethod httpMethod, String url, Object input, final InputStreamConsumer<T> inputStreamConsumer)
      throws GuardianClientException {
    return requestWithHA(httpMethod, url, input, new HttpRepEntityConsumer<T>() {
      @Override
      public T consume(HttpEntity repEntity) throws GuardianClientException, IOException {
        InputStream inputStream = repEntity.getContent();
        return inputStreamConsumer.consumeInputStream(inputStream);
      }
    });
  }

  /**
   * Always throws. A JSON body with a nonzero returnCode gives that code and errorMessage, e.g.
   * 500 with returnCode 12 gives exception 12. A zero or missing returnCode gives the HTTP status
   * with the raw body. A non-JSON body gives the bare status for 401/403 and 61010 with the body
   * otherwise.
   */
  private void processFailure(int status, HttpEntity repEntity)  throws GuardianClientException, IOException {
    if (status == HTTP_REDIRECTION) {
      throw new GuardianClientException(HTTP_REDIRECTION);
    }
    String res = EntityUtils.toString(repEntity);
    LOG.debug("Get response: {}", res);
    try {
      RestResult result = jsonParser.readValue(res, RestResult.class);

      if (result.returnCode != 0) {
        throw new GuardianClientException(result.returnCode, result.errorMessage);
      } else {
        throw new GuardianClientException(status, res);
      }
    } catch(IOException e) {
      if (status == HTTP_UNAUTH || status == HTTP_FORBIDDEN)
        throw new GuardianClientException(status);
      throw new GuardianClientException(61010, res);
    }
  }

  private <T> T requestWithHA(HttpMethod httpMethod, String url, Object input, HttpRepEntityConsumer<T> consumer)
      throws GuardianClientException {
    IOException exception = null;
    // The thread-local options are read once here and cleared in the finally block, so they apply
    // to exactly one call even when it throws.
    boolean skipCookie = isWithoutCookie();
    Header[] headers = additionalHeaders();
    try {
      // Checked inside the try so a rejected URL still clears the per-call options.
      validateUrl(url);
      int firstIndex = firstAvailable;
      for (int i = 0; i < numOfNodes; i++) {
        int index = (firstIndex + i) % numOfNodes;
        String baseUrl = baseUrls.get(index);
        String fullUrl = baseUrl + url;
        // The request and its entity are rebuilt for each node because the full URL differs.
        HttpRequestBase request = getHttpRequestBase(httpMethod, fullUrl, headers);
        if (input != null) {
          ((HttpEntityEnclosingRequestBase) request).setEntity(getEntity(input));
        }
        try {
          StatusAndEntity statusAndHttpEntity = null;
          int retryTimes = LOCAL_RETRY_TIMES;
          while (true) {
            try {
              // On a local retry the same request object is executed again.
              statusAndHttpEntity = getStatusAndHttpEntity(request, skipCookie);
              break;
            } catch (IOException ioe) {
              // Only no-response and pool-timeout errors are retried here; any other IOException
              // falls through to the next node.
              if (retryImmediately(ioe) && retryTimes-- > 0) {
                LOG.warn("Request {} {} failed and will retry immediately.", httpMethod.toString(), fullUrl, ioe);
                continue;
              } else {
                throw ioe;
              }
            }
          }

          // Update firstAvailable only when getting response successfully. Including HTTP_UNAUTH and HTTP_FORBIDDEN.
          firstAvailable = index;
          int status = statusAndHttpEntity.getStatus();
          HttpEntity repEntity = statusAndHttpEntity.getEntity();
          try {

            // Any HTTP status means the node was reached: the GuardianClientExceptions thrown for
            // error statuses are not caught by the IOException handler below, so only transport
            // failures move on to another node.
            if (status == HTTP_REDIRECTION) {
              throw new GuardianClientException(status);
            } else if (status == HTTP_OK || status == HTTP_CREATED) {
              return consumer.consume(repEntity);
            } else {
              processFailure(status, repEntity);
              return null;
            }
          } catch (IOException ioe) {
            // A failure while reading the body is reported as 61010 and also ends the call without
            // trying other nodes.
            throw new GuardianClientException(61010, ioe);
          } finally {
            if (repEntity != null) {
              try {
                // Closing the content stream returns the connection to the pool; errors from an
                // already consumed stream are ignored.
                repEntity.getContent().close();
              } catch (Exception e) {
                // ignore
              }
            }
          }

        } catch (IOException ioe) {
          // The last node logs at error level because no node remains to retry on.
          boolean retry = i != numOfNodes - 1;
          if (retry) {
            LOG.warn("Request {} {} failed and will be retried on next server.", httpMethod.toString(), fullUrl, ioe);
          } else {
            LOG.error("Request {} {} failed and no more servers to retry the request!", httpMethod.toString(), fullUrl, ioe);
          }
          if (exception != null)
            ioe.addSuppressed(exception);
          exception = ioe;
        }
      }
    } finally {
      // The flag is reset only when it was used; if it was true only through the global setting,
      // writing false is harmless.
      if (skipCookie) {
        withoutCookie.set(false);
      }
      additionalHeaders.remove();
    }
    // Reached only when every node failed with IOException; the cause is the last failure, with
    // the earlier ones chained as suppressed.
    throw new GuardianClientException(61000, exception);

  }

  private HttpRequestBase getHttpRequestBase(HttpMethod httpMethod, String fullUrl, Header ... additionalHeaders) {
    HttpRequestBase requestBase;
    switch (httpMethod) {
      case GET:
        requestBase = new HttpGet(fullUrl);
        break;
      case PUT:
        requestBase = new HttpPut(fullUrl);
        break;
      case POST:
        requestBase = new HttpPost(fullUrl);
        break;
      case DELETE:
        requestBase = new HttpDeleteWithBody(fullUrl);
        break;
      default:
        throw new IllegalArgumentException();
    }

    // setHeader replaces an earlier header of the same name, so later entries in the array
    // override earlier ones.
    if (additionalHeaders != null && additionalHeaders.length > 0) {
      for (Header header : additionalHeaders) {
        requestBase.setHeader(header);
      }
    }

    return requestBase;
  }

  /**
   * These errors usually mean a stale pooled connection or a briefly exhausted pool, where
   * retrying the same node right away can succeed.
   */
  private boolean retryImmediately(IOException ioe) {
    if (ioe instanceof NoHttpResponseException) {
      return true;
    }
    if (ioe instanceof ConnectionPoolTimeoutException) {
      return true;
    }
    return false;
  }

  /**
   * A fresh context per call; the cookie-store attribute makes the shared store both sent and
   * updated, and leaving it out keeps this request away from the shared cookies.
   */
  private StatusAndEntity getStatusAndHttpEntity(HttpRequestBase request, boolean skipCookie) throws IOException {

      HttpContext httpContext = new BasicHttpContext();
      if (!skipCookie) {
          httpContext.setAttribute("http.cookie-store", this.cookieStore);
      }

      HttpResponse response = httpClient.execute(request, httpContext);

      int status = response.getStatusLine().getStatusCode();
      HttpEntity repEntity = response.getEntity();

      return new StatusAndEntity(status, repEntity);
  }

  /**
   * A String is sent unchanged with the JSON content type, so it must already hold JSON; any other
   * object is serialized, and a serialization failure throws 61001.
   */
  private <T> HttpEntity getEntity(T input) throws GuardianClientException {
    HttpEntity entity;
    if (input instanceof String) {
      entity = new StringEntity((String) input, DEFAULT_CONTENT_TYPE);
    } else {
      try {
        String json = jsonParser.writeValueAsString(input);
        entity = new StringEntity(json, DEFAULT_CONTENT_TYPE);
      } catch (Exception e) {
        throw new GuardianClientException(61001, e);
      }
    }
    return entity;
  }

  /**
   * Null or empty text gives null; a parse failure throws 61010 with the offending text as its
   * argument.
   */
  private <T> T toObject(String str, TypeReference<T> requestedType) throws GuardianClientException {
    if (StringUtils.isEmpty(str)) {
      return null;
    }
    try {
      return jsonParser.readValue(str, requestedType);
    } catch (Exception e) {
      throw new GuardianClientException(61010, e, new String[]{str});
    }
  }

  private boolean isWithoutCookie() {
    // Cookies are skipped when either the thread flag or the global flag is set.
    return withoutCookie.get() || withoutCookieGlobally;
  }

  /**
   * Builds a new array on each call, global headers first and thread headers last; with neither
   * set it is empty.
   */
  private Header[] additionalHeaders() {
    List<Header> headers = new ArrayList<>();
    if (additionalHeadersGlobally != null && additionalHeadersGlobally.length > 0) {
      Collections.addAll(headers, this.additionalHeadersGlobally);
    }
    Header[] threadScopeHeaders = additionalHeaders.get();
    if (threadScopeHeaders != null && threadScopeHeaders.length > 0) {
      Collections.addAll(headers, threadScopeHeaders);
    }
    return headers.toArray(new Header[headers.size()]);
  }

  /**
   * Paths must begin with "/" because they are appended to each base URL; an absolute URL is
   * rejected with 55001.
   */
  private static void validateUrl(String url) throws GuardianClientException {
    if (!url.startsWith("/")) {
      throw new GuardianClientException(55001, "RestClient methods only accept relative url.");

    }
  }

  private enum HttpMethod {
    GET, POST, PUT, DELETE
  }

  private interface HttpRepEntityConsumer<T> {
    T consume(HttpEntity repEntity) throws GuardianClientException, IOException ;
  }

  /**
   * Carries the status code and entity out of getStatusAndHttpEntity so the retry loop can break
   * with both.
   */
  private static class StatusAndEntity {
    int status;
    HttpEntity repEntity;
    public StatusAndEntity(int status, HttpEntity repEntity) {
      this.status = status;
      this.repEntity = repEntity;
    }
    public int getStatus() {
      return status;
    }
    public HttpEntity getEntity() {
      return repEntity;
    }
  }

  /**
   * Shape of a server error body; when the JSON omits returnCode it stays 0, which sends
   * processFailure down the status-based branch.
   */
  public static class RestResult {
    int returnCode;

    String errorMessage;
    String detailMessage;

    public String getErrorMessage() {
      return errorMessage;
    }

    public int getReturnCode() {
      return returnCode;
    }

    public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
    }

    public void setReturnCode(int returnCode) {
      this.returnCode = returnCode;
    }

    public String getDetailMessage() {
      return detailMessage;
    }

    public void setDetailMessage(String detailMessage) {
      this.detailMessage = detailMessage;
    }
  }
  /**
   * Reports DELETE as its method while keeping HttpPost's entity support, so DELETE requests can
   * carry a JSON body.
   */
  private class HttpDeleteWithBody extends HttpPost {
    public HttpDeleteWithBody() {
      super();
    }

    public HttpDeleteWithBody(URI uri) {
      super(uri);
    }

    public HttpDeleteWithBody(String uri) {
      super(uri);
    }

    @Override
    public String getMethod() {
      return "DELETE";
    }
  }

}
