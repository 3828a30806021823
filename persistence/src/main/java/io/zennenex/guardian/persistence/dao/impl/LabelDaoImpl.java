/*
 * Manages labels and the principals tagged with them through LabelMapper, with each method in its
 * own BaseDao.execute transaction. A few mapper calls serve several methods by taking null
 * arguments: select(null) backs getAllLabels, and deletePrincipals accepts a null label, type or
 * principal. The null guards here make sure each deletePrincipals call has a non-null label or a
 * non-null principal. Methods that call other methods of this class, such as existLabel, run their
 * queries in the transactions of those calls.
 */
package io.zennenex.guardian.persistence.dao.impl;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.LabelVo;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.PrincipalVo;
import io.zennenex.guardian.persistence.dao.iface.ILabelDao;
import io.zennenex.guardian.persistence.mapper.LabelMapper;

import java.util.List;

public class LabelDaoImpl extends BaseDao implements ILabelDao {

    public LabelDaoImpl() throws GuardianException {
    }

    @Override
    public void createLabel(final LabelVo labelVo) throws GuardianException {
        execute(session -> session.getMapper(LabelMapper.class).insert(labelVo));
    }

    @Override
    public LabelVo getLabelByName(final String name) throws GuardianException {
        if (name == null) {
            // A null name returns null before any query, so it never reaches select(null), which
            // is the call getAllLabels makes.
            return null;
        }
        List<LabelVo> labels = execute(session -> session.getMapper(LabelMapper.class).select(name));
        // Only the first row is used: an empty list gives null, and any further rows are ignored.
        return labels.isEmpty() ? null : labels.get(0);
    }

    @Override
    public List<LabelVo> getAllLabels() throws GuardianException {
        return execute(session -> session.getMapper(LabelMapper.class).select(null));
    }

    @Override
    public void deleteLabelByName(final String name) throws GuardianException {
        execute(session -> session.getMapper(LabelMapper.class).delete(name));
    }

    @Override
    public void updateLabel(final LabelVo labelVo) throws GuardianException {
        execute(session -> session.getMapper(LabelMapper.class).update(labelVo));
    }

    @Override
    public boolean existLabel(String name) throws GuardianException {
        // Goes through getLabelByName, so a null name gives false without a query.
        return getLabelByName(name) != null;
    }

    @Override
    public void tagPrincipal(final PrincipalVo principalVo, final String label) throws GuardianException {
        execute(session -> session.getMapper(LabelMapper.class)
                .insertPrincipal(label, principalVo.getPrincipalType(), principalVo.getPrincipal()));
    }

    @Override
    public void untagPrincipal(final PrincipalVo principalVo, final String label) throws GuardianException {
        // A null label deletes nothing, so this can never become deletePrincipals(null, type,
        // principal), the call clearPrincipalLabels makes.
        if (label != null) {
            execute(session -> session.getMapper(LabelMapper.class)
                    .deletePrincipals(label, principalVo.getPrincipalType(), principalVo.getPrincipal()));
        }
    }

    @Override
    public List<PrincipalVo> getPrincipalsByLabel(final PrincipalType principalType, final String label)
            throws GuardianException {
        return execute(session -> session.getMapper(LabelMapper.class).selectPrincipals(label, principalType));
    }

    @Override
    public List<PrincipalVo> getPrincipalsByLabel(String label) throws GuardianException {
        return getPrincipalsByLabel(null, label);
    }

    @Override
    public void clearLabelPrincipals(String label) throws GuardianException {
        // Delegates with a null type, so the label guard below applies here too.
        clearLabelPrincipals(label, null);
    }

    @Override
    public void clearLabelPrincipals(final String label, final PrincipalType principalType) throws GuardianException {
        if (label != null) {
            execute(session -> session.getMapper(LabelMapper.class).deletePrincipals(label, principalType, null));
        }
    }

    @Override
    public List<LabelVo> getLabelsByPrincipal(final PrincipalType principalType, final String principal)
            throws GuardianException {
        return execute(session -> session.getMapper(LabelMapper.class).selectLabelsOf(principalType, principal));
    }

    @Override
    public void clearPrincipalLabels(final PrincipalVo principalVo) throws GuardianException {
        if (principalVo.getPrincipal() != null) {
            execute(session -> session.getMapper(LabelMapper.class)
                    .deletePrincipals(null, principalVo.getPrincipalType(), principalVo.getPrincipal()));
        }
    }
}
