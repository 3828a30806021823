/*
 * MyBatis mapper holding one domain string per realm; every method keys on the realm.
 */
package io.zennenex.guardian.persistence.mapper;

import org.apache.ibatis.annotations.Param;

public interface DomainMapper {

    int upsert(@Param("realm") String realm, @Param("domain") String domain);

    int update(@Param("realm") String realm, @Param("domain") String domain);

    int delete(@Param("realm") String realm);

    String select(@Param("realm") String realm);
}
