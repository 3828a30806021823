package io.zennenex.guardian.persistence.model.abac;

/**
 * A service that has policies: its id.
 */
public class Service {

    private long id;

    public long getId() {
        return id;
    }
}
