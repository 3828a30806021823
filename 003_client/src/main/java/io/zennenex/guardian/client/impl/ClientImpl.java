/*
 * Names the kinds of client implementation that can be selected.
 */
package io.zennenex.guardian.client.impl;

public enum ClientImpl {
    REST, RPC, THRIFT;
}
