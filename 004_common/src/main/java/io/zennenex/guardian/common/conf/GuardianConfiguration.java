package io.zennenex.guardian.common.conf;

import java.util.Properties;

import org.apache.hadoop.conf.Configuration;

/**
 * Guardian settings: a Hadoop Configuration that reads guardian-site.xml from the classpath.
 * Hadoop's own default resources (core-default.xml, core-site.xml) are not loaded, so the
 * properties are the Guardian ones only. Keys missing from the file fall back to the default the
 * caller passes, normally the GuardianVars defaultVal.
 */
public class GuardianConfiguration extends Configuration {

  public static final String GUARDIAN_SITE = "guardian-site.xml";

  public GuardianConfiguration() {
    this(true);
  }

  /**
   * With loadDefaults false, guardian-site.xml is not read and the configuration starts empty.
   */
  public GuardianConfiguration(boolean loadDefaults) {
    super(false);
    if (loadDefaults) {
      addResource(GUARDIAN_SITE);
    }
  }

  /**
   * Copies the resources and every property set on the other configuration.
   */
  public GuardianConfiguration(GuardianConfiguration other) {
    super(other);
  }

  /**
   * All properties, from guardian-site.xml and from set calls.
   */
  @Override
  public synchronized Properties getProps() {
    return super.getProps();
  }

  /**
   * Equal when both hold the same properties.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    return getProps().equals(((GuardianConfiguration) o).getProps());
  }

  @Override
  public int hashCode() {
    return getProps().hashCode();
  }
}
