/*
 * MyBatis mapper for change-list entries of a component, each with a version; callers read the
 * highest stored version and fetch the entries between two versions.
 */
package io.zennenex.guardian.persistence.mapper;

import io.zennenex.guardian.common.model.internal.ChangeListEntry;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ChangeListMapper {

    int insert(ChangeListEntry entry);

    int delete(@Param("component") String component);

    /**
     * A boxed Long, so a missing maximum comes back as null instead of failing to unbox.
     */
    Long selectMaxVersion(@Param("component") String component);

    List<ChangeListEntry> selectRange(@Param("component") String component, @Param("lastVersion") long lastVersion,
                                      @Param("currentVersion") long currentVersion);
}
