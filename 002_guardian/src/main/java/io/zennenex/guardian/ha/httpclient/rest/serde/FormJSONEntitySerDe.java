package io.zennenex.guardian.ha.httpclient.rest.serde;

import io.zennenex.guardian.federation.org.apache.http.NameValuePair;
import io.zennenex.guardian.federation.org.apache.http.client.entity.UrlEncodedFormEntity;
import io.zennenex.guardian.federation.org.apache.http.message.BasicNameValuePair;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends a map as an HTML form (application/x-www-form-urlencoded, UTF-8, in the map's order) and
 * reads JSON replies.
 */
public class FormJSONEntitySerDe implements EntitySerDe {
  private final JSONRestEntitySerDe json = new JSONRestEntitySerDe();

  @Override
  public UrlEncodedFormEntity build(Object input) {
    List<NameValuePair> form = new ArrayList<>();
    for (Map.Entry<?, ?> entry : ((Map<?, ?>) input).entrySet()) {
      form.add(new BasicNameValuePair(String.valueOf(entry.getKey()),
          entry.getValue() == null ? null : String.valueOf(entry.getValue())));
    }
    return new UrlEncodedFormEntity(form, StandardCharsets.UTF_8);
  }

  @Override
  public <T> T toObject(String input, Object typeReference) throws EntitySerDeException {
    return json.toObject(input, typeReference);
  }
}
