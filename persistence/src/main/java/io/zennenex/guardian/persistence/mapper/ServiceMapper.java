/*
 * MyBatis mapper for registered services, the hosts they run on with a timestamp, and their
 * key/value configuration, filterable by service name and cluster. Host and configuration rows
 * come back as column maps, not typed objects, and each int result is the affected row count.
 */
package io.zennenex.guardian.persistence.mapper;

import io.zennenex.guardian.common.model.ServiceVo;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface ServiceMapper {

    int upsertService(ServiceVo serviceVo);

    /**
     * Stores the host together with the given timestamp, which the offline methods below receive
     * their bounds against.
     */
    int upsertHost(@Param("name") String name, @Param("host") String host, @Param("timestamp") long timestamp);

    int deleteConfs(@Param("name") String name);

    int insertConf(@Param("name") String name, @Param("key") String key, @Param("value") String value);

    int deleteServices(@Param("name") String name, @Param("cluster") String cluster);

    String selectConf(@Param("name") String name, @Param("key") String key);

    String selectType(@Param("name") String name);

    List<ServiceVo> selectServices(@Param("name") String name, @Param("cluster") String cluster);

    List<Map<String, Object>> selectHosts(@Param("name") String name, @Param("cluster") String cluster);

    List<Map<String, Object>> selectConfs(@Param("name") String name, @Param("cluster") String cluster);

    List<String> selectClusters();

    int countServices(@Param("name") String name);

    int updateService(ServiceVo serviceVo);

    /**
     * Both bounds go straight into the SQL; the return value is how many rows it changed.
     */
    int markOffline(@Param("offlineBase") long offlineBase, @Param("offlineThreshold") long offlineThreshold);

    int deleteOffline(@Param("evictBase") long evictBase);
}
