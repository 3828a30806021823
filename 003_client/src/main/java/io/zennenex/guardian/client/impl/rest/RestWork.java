package io.zennenex.guardian.client.impl.rest;

import io.zennenex.guardian.common.exception.GuardianClientException;

/**
 * One unit of client work, usually one REST call. AbstractGuardianClient.runWithRelogin may run it
 * a second time after logging in again, so it must be safe to repeat.
 */
interface RestWork<T> {
    T run() throws GuardianClientException;
}
