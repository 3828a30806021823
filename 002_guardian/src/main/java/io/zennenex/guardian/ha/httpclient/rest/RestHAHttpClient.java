package io.zennenex.guardian.ha.httpclient.rest;

import io.zennenex.guardian.federation.com.fasterxml.jackson.core.type.TypeReference;
import io.zennenex.guardian.federation.org.apache.http.HttpEntity;
import io.zennenex.guardian.federation.org.apache.http.client.methods.CloseableHttpResponse;
import io.zennenex.guardian.federation.org.apache.http.client.methods.HttpUriRequest;
import io.zennenex.guardian.federation.org.apache.http.client.methods.RequestBuilder;
import io.zennenex.guardian.federation.org.apache.http.impl.client.CloseableHttpClient;
import io.zennenex.guardian.federation.org.apache.http.impl.client.HttpClients;
import io.zennenex.guardian.federation.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import io.zennenex.guardian.federation.org.apache.http.util.EntityUtils;
import io.zennenex.guardian.ha.httpclient.BasicAuthHeaderModifier;
import io.zennenex.guardian.ha.httpclient.ConnectionStrategy;
import io.zennenex.guardian.ha.httpclient.HttpMethod;
import io.zennenex.guardian.ha.httpclient.RequestResult;
import io.zennenex.guardian.ha.httpclient.auth.AuthManager;
import io.zennenex.guardian.ha.httpclient.rest.serde.EntitySerDe;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A REST client of a service served at several base URLs. A request goes to one base URL after
 * another until one of them answers.
 */
public class RestHAHttpClient {
  private static final Logger LOG = LoggerFactory.getLogger(RestHAHttpClient.class);

  private final List<String> baseUrls;
  private final EntitySerDe serDe;
  private final CloseableHttpClient httpClient;

  /**
   * @param baseUrls    the base URLs, to which request paths are appended as they are.
   * @param authManager answers authentication challenges.
   */
  public RestHAHttpClient(Collection<String> baseUrls, ConnectionStrategy connectionStrategy,
                          EntitySerDe serDe, AuthManager authManager) {
    this.baseUrls = new ArrayList<>(baseUrls);
    this.serDe = serDe;

    PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
    connectionManager.setDefaultMaxPerRoute(connectionStrategy.getDefaultMaxPerRoute());
    connectionManager.setMaxTotal(connectionStrategy.getMaxTotal());
    this.httpClient = HttpClients.custom().setConnectionManager(connectionManager)
        .setDefaultCredentialsProvider(authManager.getCredentialsProvider()).build();
  }

  /**
   * Only a request that got no response moves on to the next base URL. Once a server has
   * answered, its answer is the outcome: a success status gives the decoded body, any other
   * status the failure processor's error.
   *
   * @param input    the request body, encoded by the serde.
   * @param modifier applied to the request before it is sent.
   * @throws IOException          the last failure, when no base URL answered.
   * @throws Exception            when the serde fails.
   */
  public <R, E extends Exception> RequestResult<R, E> request(
      HttpMethod method, String path, Object input, TypeReference<R> typeReference,
      RestFailureProcessor<E> failureProcessor, BasicAuthHeaderModifier modifier)
      throws Exception {
    HttpEntity entity = serDe.build(input);
    IOException lastFailure = null;
    for (String baseUrl : baseUrls) {
      HttpUriRequest request = RequestBuilder.create(method.name())
          .setUri(baseUrl + path).setEntity(entity).build();
      modifier.modify(request);

      final CloseableHttpResponse response;
      try {
        response = httpClient.execute(request);
      } catch (IOException e) {
        LOG.warn("No response from {}: {}", baseUrl, e.toString());
        lastFailure = e;
        continue;
      }
      try (CloseableHttpResponse answered = response) {
        int status = answered.getStatusLine().getStatusCode();
        if (status < 200 || status >= 300) {
          return new RequestResult<>(null, failureProcessor.process(answered));
        }
        String body = answered.getEntity() == null ? null :
            EntityUtils.toString(answered.getEntity(), StandardCharsets.UTF_8);
        return new RequestResult<>(serDe.<R>toObject(body, typeReference), null);
      }
    }
    throw lastFailure;
  }
}
