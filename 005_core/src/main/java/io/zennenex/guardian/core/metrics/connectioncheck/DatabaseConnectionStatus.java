/*
 * Probes the database by opening a MyBatis session from the shared factory, running the dummy
 * select through its mapper and treating any non-null result as connected. Any exception,
 * including failure to obtain the factory or open the session, is logged and yields false. The
 * try-with-resources closes the session on both paths.
 */
package io.zennenex.guardian.core.metrics.connectioncheck;

import io.zennenex.guardian.persistence.dao.SqlSessionFactoryProvider;
import io.zennenex.guardian.persistence.mapper.DummyMapper;

import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DatabaseConnectionStatus implements ConnectionStatusMXBean {
    private static final Logger LOG = LoggerFactory.getLogger(DatabaseConnectionStatus.class);

    @Override
    public boolean isConnected() {
        return connectionTest();
    }

    /**
     * Use dummy mapper to test database connection.
     *
     * @return true for operating normally and false for meet exceptions
     */
    public static boolean connectionTest() {
        try (SqlSession sqlSession = SqlSessionFactoryProvider.getSqlSessionFactoryInstance().openSession()) {
            DummyMapper dummyMapper = sqlSession.getMapper(DummyMapper.class);
            Integer test = dummyMapper.dummySelect();
            // A null result, such as a query returning no row, counts as disconnected even though
            // nothing threw.
            return test != null;
        } catch (Exception e){
            LOG.warn("Database connection test failed: ", e);
            return false;
        }
    }
}
