package io.zennenex.guardian.common.model.query;

/** SHELL */
public class StatelessPagedResult<T> extends SearchResult<T> {
}
