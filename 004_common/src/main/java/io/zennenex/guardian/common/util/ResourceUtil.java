/*
 * Builds error message text from the "guardian-error" resource bundle by looking up a key and
 * filling its placeholders with MessageFormat. Both public entry points funnel into getString. A
 * missing bundle or key does not throw; it logs a warning and returns the parameters run together
 * instead.
 */
package io.zennenex.guardian.common.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static util class for get error message from resource file.
 */

public class ResourceUtil {

  private static final Logger LOG = LoggerFactory.getLogger(ResourceUtil.class);

  // resource bundle names
  private static final String ERROR_RB_NAME = "guardian-error";

  public static final Locale DEFAULT_LOCALE = new Locale("en", "US");

  /**
   * Uses the JVM default locale, not DEFAULT_LOCALE, to pick the bundle.
   */
  public static String getErrorMessage(String resourceKey, Object... params) {
    return getErrorMessageWithLocale(resourceKey, Locale.getDefault(), params);
  }

  public static String getErrorMessageWithLocale(
    String resourceKey, final Locale locale, Object... params) {
    return getString(ERROR_RB_NAME, resourceKey, locale, params);
  }

  private static String getString(
    String rbName, String resourceKey, final Locale locale, Object... parameters) {
    String template;
    try {
      template = ResourceBundle.getBundle(rbName, locale).getString(resourceKey);
    } catch (MissingResourceException e) {
      LOG.warn("Can not find string by key {} in resource {}", resourceKey, rbName);
      // Fallback text joins the parameters with no separator, so params ("disk", 5) give "disk5",
      // and no params give an empty string.
      StringBuilder sbuf = new StringBuilder();
      if (null != parameters) {
        for (Object param : parameters) {
          sbuf.append(param);
        }
      }
      return sbuf.toString();
    }
    // Placeholders such as {0} take the parameters in order, so "File {0} missing" with "a.txt"
    // gives "File a.txt missing"; the locale governs number and date formatting.
    return new MessageFormat(template, locale).format(parameters);
  }
}
