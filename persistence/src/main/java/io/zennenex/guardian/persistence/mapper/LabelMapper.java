/*
 * MyBatis mapper for labels and the principals attached to them. Label rows are added, read,
 * updated or removed by name, and membership rows link a label to a principal of a given
 * PrincipalType.
 */
package io.zennenex.guardian.persistence.mapper;

import io.zennenex.guardian.common.model.LabelVo;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.PrincipalVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface LabelMapper {

    int insert(LabelVo labelVo);

    /**
     * A null name selects every label.
     */
    List<LabelVo> select(@Param("name") String name);

    int delete(@Param("name") String name);

    int update(LabelVo labelVo);

    /**
     * Adds one membership row linking a label to a principal of the given type.
     */
    int insertPrincipal(@Param("label") String label, @Param("type") PrincipalType type,
                        @Param("principal") String principal);

    /**
     * Null arguments match any label, type or principal.
     */
    int deletePrincipals(@Param("label") String label, @Param("type") PrincipalType type,
                         @Param("principal") String principal);

    List<PrincipalVo> selectPrincipals(@Param("label") String label, @Param("type") PrincipalType type);

    /**
     * Reverse lookup: the labels that a principal of the given type and name belongs to.
     */
    List<LabelVo> selectLabelsOf(@Param("type") PrincipalType type, @Param("principal") String principal);
}
