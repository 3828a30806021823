/*
 * Records change-list entries per component and reads them back by version range, through
 * ChangeListMapper inside BaseDao.executeUnchecked. Each method runs in its own committed session,
 * and database errors are not turned into GuardianException.
 */
package io.zennenex.guardian.persistence.dao.impl;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.internal.ChangeListEntry;
import io.zennenex.guardian.persistence.dao.iface.IChangeListDao;
import io.zennenex.guardian.persistence.mapper.ChangeListMapper;

import java.util.List;

/**
 * Database failures reach the caller as MyBatis PersistenceException.
 */
public class ChangeListDaoImpl extends BaseDao implements IChangeListDao {

    public ChangeListDaoImpl() throws GuardianException {
    }

    @Override
    public void save(final ChangeListEntry entry) {
        executeUnchecked(session -> session.getMapper(ChangeListMapper.class).insert(entry));
    }

    @Override
    public int clearChangeList() {
        return executeUnchecked(session -> session.getMapper(ChangeListMapper.class).delete(null));
    }

    @Override
    public int clearChangeList(final String component) {
        // A null component returns 0 without touching the database, so it never becomes the
        // delete(null) call that the no-argument clearChangeList makes.
        if (component == null) {
            return 0;
        }
        return executeUnchecked(session -> session.getMapper(ChangeListMapper.class).delete(component));
    }

    @Override
    public long getMaxVersion(final String component) {
        return executeUnchecked(session -> session.getMapper(ChangeListMapper.class).selectMaxVersion(component));
    }

    @Override
    public List<ChangeListEntry> getChangeList(final String component, final long lastVersion, final long currentVersion) {
        // component, lastVersion and currentVersion go to selectRange unchanged, with no check
        // here on how the two versions compare.
        return executeUnchecked(session -> session.getMapper(ChangeListMapper.class)
                .selectRange(component, lastVersion, currentVersion));
    }
}
