/*
 * Checks PropUtils conversions on scheduler and queue beans, and that each scheduler's properties
 * data source converts to the name its quota is stored under.
 */
package io.zennenex.guardian.plugins.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.zennenex.guardian.common.util.DataSourceUtil;
import io.zennenex.guardian.plugins.common.inceptor.properties.InceptorSchedulerProps;
import io.zennenex.guardian.plugins.common.inceptor.properties.SchedulerMode;
import io.zennenex.guardian.plugins.common.inceptor.properties.SchedulerType;
import io.zennenex.guardian.plugins.common.inceptor.properties.SparkFairSchedulerProps;
import io.zennenex.guardian.plugins.common.yarn.properties.YarnCapacityQuotaProps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PropUtilsTest {

  @Test
  void propertiesRoundTripThroughTheQuotaMap() {
    SparkFairSchedulerProps fair = new SparkFairSchedulerProps();
    fair.setSchedulingMode(SchedulerMode.FIFO);
    fair.setWeight(2);
    fair.setMinShare(3);
    Map<String, Object> map = PropUtils.props2Map(fair);
    // props2Map writes the enum as its constant name, not its ordinal.
    assertEquals("FIFO", map.get("schedulingMode"));

    // Values as stored (strings) read back into the bean.
    Map<String, Object> stored = new HashMap<>(PropUtils.props2StringMap(fair));
    // Jackson coerces the strings "3" and "FIFO" back into the int and the enum.
    SparkFairSchedulerProps read = PropUtils.map2Props(stored, SparkFairSchedulerProps.class);
    assertEquals(SchedulerMode.FIFO, read.getSchedulingMode());
    assertEquals(3, read.getMinShare());

    InceptorSchedulerProps inceptor = new InceptorSchedulerProps();
    inceptor.setSparkSchedulerMode(SchedulerType.furion);
    // schedulerDefaultPool is null and so left out, leaving one entry that holds the enum's
    // constant name furion.
    assertEquals(Collections.singletonMap("sparkSchedulerMode", "furion"), PropUtils.props2Map(inceptor));
    // "heavy" can not become an int weight, so map2Props logs a warning and returns null.
    assertNull(PropUtils.map2Props(Collections.singletonMap("weight", "heavy"), SparkFairSchedulerProps.class));
    // A new bean's capacity is the double 100, whose string form is "100.0".
    assertEquals("100.0", PropUtils.props2StringMap(new YarnCapacityQuotaProps()).get("capacity"));
  }

  @Test
  void schedulerPropertiesAreReadWhereTheyAreStored() {
    // The engine plug-in reads toV1(property); the server stores the quota at propertiesName.
    for (SchedulerType type : SchedulerType.values()) {
      // Each property list holds one node valued propertiesName; toV1 of it must equal that single
      // name, e.g. FAIR_SCHEDULER_PROPERTIES for fair.
      assertEquals(Collections.singletonList(type.getPropertiesName()), DataSourceUtil.toV1(type.property));
    }
  }
}
