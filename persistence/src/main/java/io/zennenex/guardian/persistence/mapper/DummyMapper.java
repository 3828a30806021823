package io.zennenex.guardian.persistence.mapper;

/**
 * A query that only needs a working connection, for the database health check.
 */
public interface DummyMapper {

    Integer dummySelect();
}
