package io.zennenex.guardian.plugins.common.inceptor.metastore.messaging;

/**
 * Notification message of the metastore event it is named after, as built by the SQL engine
 * plug-in's MessageFactory. Only the type is used so far; the content is up to each factory.
 */
public abstract class CreateDatabaseMessage {
}
