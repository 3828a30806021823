package io.zennenex.guardian.persistence.model.abac;

/**
 * A service that has policies: its id, name and type.
 */
public class Service {

    private long id;
    private String name;
    private String type;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
