/*
 * MyBatis mapper for access token records: inserts, updates and deletes return affected row
 * counts, and lookups go by id, owner or token content.
 */
package io.zennenex.guardian.persistence.mapper;

import io.zennenex.guardian.common.model.AccessTokenVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AccessTokenMapper {

    int insert(AccessTokenVo accessTokenVo);

    AccessTokenVo selectById(@Param("id") long id);

    List<AccessTokenVo> selectByOwner(@Param("owner") String owner);

    int updateById(AccessTokenVo accessTokenVo);

    int deleteById(@Param("id") long id);

    AccessTokenVo selectByContent(@Param("content") String content);
}
