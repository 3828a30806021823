-- Guardian server schema (MariaDB / MySQL, InnoDB, utf8mb4).

-- Services registered with the server, their connection configs and the hosts they registered from.
CREATE TABLE service (
    name                     VARCHAR(191) NOT NULL,
    type                     VARCHAR(64),
    description              VARCHAR(1024),
    cluster_name             VARCHAR(191),
    timestamp                BIGINT       NOT NULL DEFAULT 0,
    status                   VARCHAR(16),
    last_heartbeat_timestamp BIGINT,
    offline_timestamp        BIGINT,
    PRIMARY KEY (name),
    KEY idx_service_cluster (cluster_name)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE service_conf (
    service_name VARCHAR(191) NOT NULL,
    conf_key     VARCHAR(191) NOT NULL,
    conf_value   TEXT,
    PRIMARY KEY (service_name, conf_key),
    CONSTRAINT fk_service_conf FOREIGN KEY (service_name) REFERENCES service (name) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE service_host (
    service_name VARCHAR(191) NOT NULL,
    host         VARCHAR(191) NOT NULL,
    timestamp    BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (service_name, host),
    CONSTRAINT fk_service_host FOREIGN KEY (service_name) REFERENCES service (name) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- Trusted domains, stored as the JSON of the domain under its realm.
CREATE TABLE domain (
    realm  VARCHAR(191) NOT NULL,
    domain MEDIUMTEXT   NOT NULL,
    PRIMARY KEY (realm)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE access_token (
    id           BIGINT       NOT NULL AUTO_INCREMENT,
    name         VARCHAR(191) NOT NULL,
    owner        VARCHAR(191) NOT NULL,
    content      VARCHAR(191) NOT NULL,
    src_pattern  VARCHAR(1024),
    dst_pattern  VARCHAR(1024),
    expired_time DATETIME,
    status       VARCHAR(16)  NOT NULL,
    hidden       TINYINT(1)   NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_access_token_content (content),
    KEY idx_access_token_owner (owner)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE audit_record (
    id            BIGINT       NOT NULL AUTO_INCREMENT,
    timestamp     BIGINT       NOT NULL,
    field         VARCHAR(32),
    request_class VARCHAR(191),
    user          VARCHAR(191),
    server_ip     VARCHAR(64),
    client_ip     VARCHAR(64),
    level         VARCHAR(16),
    operation     TEXT,
    status_code   INT,
    error_code    INT,
    PRIMARY KEY (id),
    KEY idx_audit_record_timestamp (timestamp)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- Changes clients fetch to update their caches. A null component concerns every component.
CREATE TABLE change_list (
    version      BIGINT       NOT NULL AUTO_INCREMENT,
    timestamp    BIGINT       NOT NULL,
    component    VARCHAR(191),
    type         VARCHAR(16)  NOT NULL,
    cache_status VARCHAR(32),
    entity       MEDIUMTEXT,
    PRIMARY KEY (version),
    KEY idx_change_list_component (component)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE label (
    name        VARCHAR(191) NOT NULL,
    description VARCHAR(1024),
    PRIMARY KEY (name)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE label_principal (
    label_name     VARCHAR(191) NOT NULL,
    principal_type VARCHAR(16)  NOT NULL,
    principal      VARCHAR(191) NOT NULL,
    PRIMARY KEY (label_name, principal_type, principal),
    KEY idx_label_principal (principal_type, principal),
    CONSTRAINT fk_label_principal FOREIGN KEY (label_name) REFERENCES label (name) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- ABAC: services that have policies (with the time in ms their policies last changed), policies,
-- and statements (effect plus the JSON of actions, principals, resources and conditions).
CREATE TABLE abac_service (
    id                 BIGINT       NOT NULL AUTO_INCREMENT,
    name               VARCHAR(191) NOT NULL,
    type               VARCHAR(64)  NOT NULL,
    policy_update_time BIGINT,
    PRIMARY KEY (id),
    UNIQUE KEY uk_abac_service_name (name)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE abac_policy (
    id         BIGINT NOT NULL AUTO_INCREMENT,
    service_id BIGINT NOT NULL,
    PRIMARY KEY (id),
    CONSTRAINT fk_abac_policy_service FOREIGN KEY (service_id) REFERENCES abac_service (id) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE abac_statement (
    id        BIGINT      NOT NULL AUTO_INCREMENT,
    policy_id BIGINT      NOT NULL,
    effect    VARCHAR(16) NOT NULL,
    content   MEDIUMTEXT  NOT NULL,
    PRIMARY KEY (id),
    CONSTRAINT fk_abac_statement_policy FOREIGN KEY (policy_id) REFERENCES abac_policy (id) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- ABAC reference data: condition keys, the operators each key takes, and qualifiers.
CREATE TABLE abac_condition_key (
    condition_key VARCHAR(64)  NOT NULL,
    description   VARCHAR(255),
    PRIMARY KEY (condition_key)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE abac_condition_op (
    condition_op VARCHAR(64)  NOT NULL,
    description  VARCHAR(255),
    PRIMARY KEY (condition_op)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE abac_condition_key_op (
    condition_key VARCHAR(64) NOT NULL,
    condition_op  VARCHAR(64) NOT NULL,
    PRIMARY KEY (condition_key, condition_op),
    CONSTRAINT fk_abac_key_op_key FOREIGN KEY (condition_key) REFERENCES abac_condition_key (condition_key),
    CONSTRAINT fk_abac_key_op_op FOREIGN KEY (condition_op) REFERENCES abac_condition_op (condition_op)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE abac_condition_qualifier (
    qualifier   VARCHAR(64)  NOT NULL,
    description VARCHAR(255),
    PRIMARY KEY (qualifier)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

INSERT INTO abac_condition_key (condition_key, description) VALUES
    ('SourceIp', 'IP address the request comes from'),
    ('Resource', 'Resource the request is on, e.g. db.table, or GLOBAL'),
    ('CurrentTime', 'Time of the request');

INSERT INTO abac_condition_op (condition_op, description) VALUES
    ('StringEquals', 'Equals one of the values'),
    ('StringNotEquals', 'Equals none of the values'),
    ('StringLike', 'Matches one of the patterns (* any characters, ? one character)'),
    ('StringNotLike', 'Matches none of the patterns (* any characters, ? one character)'),
    ('IpAddress', 'Lies in one of the addresses or CIDR ranges'),
    ('NotIpAddress', 'Lies in none of the addresses or CIDR ranges'),
    ('DateLessThan', 'Earlier than the time (epoch milliseconds or ISO-8601)'),
    ('DateGreaterThan', 'Later than the time (epoch milliseconds or ISO-8601)');

INSERT INTO abac_condition_key_op (condition_key, condition_op) VALUES
    ('SourceIp', 'IpAddress'),
    ('SourceIp', 'NotIpAddress'),
    ('SourceIp', 'StringEquals'),
    ('SourceIp', 'StringNotEquals'),
    ('Resource', 'StringEquals'),
    ('Resource', 'StringNotEquals'),
    ('Resource', 'StringLike'),
    ('Resource', 'StringNotLike'),
    ('CurrentTime', 'DateLessThan'),
    ('CurrentTime', 'DateGreaterThan');

INSERT INTO abac_condition_qualifier (qualifier, description) VALUES
    ('Contain_Any_Value', 'At least one value of the request key meets the condition'),
    ('Contain_All_Values', 'Every value of the request key meets the condition');
