package io.zennenex.guardian.persistence.dao.impl;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.persistence.dao.SqlSessionFactoryProvider;

import java.util.function.Function;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;

/**
 * Runs each DAO call in one session and one transaction, committed when the call returns and
 * rolled back when it throws.
 */
abstract class BaseDao {

    interface Work<T> {
        T run(SqlSession session) throws GuardianException;
    }

    private final SqlSessionFactory sqlSessionFactory;

    BaseDao() throws GuardianException {
        this.sqlSessionFactory = SqlSessionFactoryProvider.getSqlSessionFactoryInstance();
    }

    /**
     * A database failure becomes GuardianException 70000.
     */
    <T> T execute(Work<T> work) throws GuardianException {
        try (SqlSession session = sqlSessionFactory.openSession()) {
            T result = work.run(session);
            session.commit();
            return result;
        } catch (PersistenceException e) {
            throw new GuardianException(70000, e, e.getMessage());
        }
    }

    /**
     * A database failure stays a MyBatis PersistenceException.
     */
    <T> T executeUnchecked(Function<SqlSession, T> work) {
        try (SqlSession session = sqlSessionFactory.openSession()) {
            T result = work.apply(session);
            session.commit();
            return result;
        }
    }
}
