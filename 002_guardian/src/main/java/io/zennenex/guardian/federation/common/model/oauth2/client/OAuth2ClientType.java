package io.zennenex.guardian.federation.common.model.oauth2.client;

/**
 * OAuth2 client types: a confidential client can keep its secret, a public one can not.
 */
public enum OAuth2ClientType {
    CONFIDENTIAL,
    PUBLIC
}
