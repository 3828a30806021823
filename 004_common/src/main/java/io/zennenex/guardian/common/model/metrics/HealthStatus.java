package io.zennenex.guardian.common.model.metrics;

/** SHELL */
public class HealthStatus {
}
