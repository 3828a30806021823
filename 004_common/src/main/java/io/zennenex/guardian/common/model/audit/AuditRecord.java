/*
 * Carries one audit entry, which can be filled through setters or assembled with the nested
 * AuditRecordBuilder. The builder gathers values through chained calls, and build passes the
 * builder to the AuditRecord constructor, which copies each field once. Later builder calls
 * therefore do not touch records already built. toString prints all ten fields for logs.
 */
package io.zennenex.guardian.common.model.audit;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * One audited request: when, who from where, what was done, and how it ended.
 */
@ApiModel(value = "AuditRecord", description = "Guardian audit record")
public class AuditRecord {

    /**
     * A primitive long, so a record built without a timestamp call holds 0, not null.
     */
    @ApiModelProperty(value = "time of the request, in milliseconds since the epoch")
    private long timestamp;

    /**
     * AuditField and AuditLevel are stored as given; nothing here checks that they are set.
     */
    @ApiModelProperty(value = "area of the request")
    private AuditField field;

    @ApiModelProperty(value = "kind of the request")
    private String requestClass;

    @ApiModelProperty(value = "user who made the request")
    private String user;

    @ApiModelProperty(value = "address of the server")
    private String serverIp;

    @ApiModelProperty(value = "address of the client")
    private String clientIp;

    @ApiModelProperty(value = "audit level")
    private AuditLevel level;

    @ApiModelProperty(value = "what was done")
    private String operation;

    /**
     * An Integer wrapper, like errorCode, so an unset value stays null and prints as null, unlike
     * timestamp.
     */
    @ApiModelProperty(value = "HTTP status of the answer")
    private Integer statusCode;

    @ApiModelProperty(value = "Guardian error code, 0 on success")
    private Integer errorCode;

    public AuditRecord() {
    }

    /**
     * Copies all ten builder fields. Any field added to the builder must also be copied here, or
     * built records silently lack it.
     */
    public AuditRecord(AuditRecordBuilder builder) {
        this.timestamp = builder.timestamp;
        this.field = builder.field;
        this.requestClass = builder.requestClass;
        this.user = builder.user;
        this.serverIp = builder.serverIp;
        this.clientIp = builder.clientIp;
        this.level = builder.level;
        this.operation = builder.operation;
        this.statusCode = builder.statusCode;
        this.errorCode = builder.errorCode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public AuditField getField() {
        return field;
    }

    public void setField(AuditField field) {
        this.field = field;
    }

    public String getRequestClass() {
        return requestClass;
    }

    public void setRequestClass(String requestClass) {
        this.requestClass = requestClass;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public AuditLevel getLevel() {
        return level;
    }

    public void setLevel(AuditLevel level) {
        this.level = level;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        // Strings are quoted while enums and numbers are not; any null prints as null.
        return "AuditRecord{" +
                "timestamp=" + timestamp +
                ", field=" + field +
                ", requestClass='" + requestClass + '\'' +
                ", user='" + user + '\'' +
                ", serverIp='" + serverIp + '\'' +
                ", clientIp='" + clientIp + '\'' +
                ", level=" + level +
                ", operation='" + operation + '\'' +
                ", statusCode=" + statusCode +
                ", errorCode=" + errorCode +
                '}';
    }

    /**
     * Each builder method stores one value and returns the same builder, so calls chain in any
     * order and a repeated call keeps the last value. For example, a chain setting only user and
     * statusCode(200) builds a record with errorCode null and timestamp 0.
     */
    public static class AuditRecordBuilder {

        private long timestamp;
        private AuditField field;
        private String requestClass;
        private String user;
        private String serverIp;
        private String clientIp;
        private AuditLevel level;
        private String operation;
        private Integer statusCode;
        private Integer errorCode;

        public AuditRecordBuilder timestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public AuditRecordBuilder field(AuditField field) {
            this.field = field;
            return this;
        }

        public AuditRecordBuilder requestClass(String requestClass) {
            this.requestClass = requestClass;
            return this;
        }

        public AuditRecordBuilder user(String user) {
            this.user = user;
            return this;
        }

        public AuditRecordBuilder serverIp(String serverIp) {
            this.serverIp = serverIp;
            return this;
        }

        public AuditRecordBuilder clientIp(String clientIp) {
            this.clientIp = clientIp;
            return this;
        }

        public AuditRecordBuilder level(AuditLevel level) {
            this.level = level;
            return this;
        }

        public AuditRecordBuilder operation(String operation) {
            this.operation = operation;
            return this;
        }

        public AuditRecordBuilder statusCode(Integer statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public AuditRecordBuilder errorCode(Integer errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        /**
         * Creates a new record on each call, so one builder can produce several separate records
         * with the same values.
         */
        public AuditRecord build() {
            return new AuditRecord(this);
        }
    }
}
