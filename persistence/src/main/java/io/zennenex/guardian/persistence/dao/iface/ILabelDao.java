package io.zennenex.guardian.persistence.dao.iface;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.LabelVo;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.PrincipalVo;

import java.util.List;

/**
 * Labels, by name, and the users, groups and roles tagged with them.
 */
public interface ILabelDao {

    void createLabel(LabelVo labelVo) throws GuardianException;

    LabelVo getLabelByName(String name) throws GuardianException;

    List<LabelVo> getAllLabels() throws GuardianException;

    /**
     * Deletes the label and its tags.
     */
    void deleteLabelByName(String name) throws GuardianException;

    /**
     * Updates the description of the label with the name.
     */
    void updateLabel(LabelVo labelVo) throws GuardianException;

    boolean existLabel(String name) throws GuardianException;

    /**
     * Tags the principal with the label; tagging it again changes nothing.
     */
    void tagPrincipal(PrincipalVo principalVo, String label) throws GuardianException;

    void untagPrincipal(PrincipalVo principalVo, String label) throws GuardianException;

    List<PrincipalVo> getPrincipalsByLabel(PrincipalType principalType, String label) throws GuardianException;

    List<PrincipalVo> getPrincipalsByLabel(String label) throws GuardianException;

    void clearLabelPrincipals(String label) throws GuardianException;

    void clearLabelPrincipals(String label, PrincipalType principalType) throws GuardianException;

    List<LabelVo> getLabelsByPrincipal(PrincipalType principalType, String principal) throws GuardianException;

    void clearPrincipalLabels(PrincipalVo principalVo) throws GuardianException;
}
