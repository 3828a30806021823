/*
 * Shared string constants: resource type names for databases, tables, applications and jobs, plus
 * one scheduler configuration key.
 */
package io.zennenex.guardian.plugins.inceptor;

public class InceptorConstants {
    public static String DATABASE = "DATABASE";
    public static String TABLE = "TABLE";
	public static String APPLICATION = "APPLICATION";
	public static String JOB = "JOB";
	public static String INCEPTOR_SCHED_FURION_FULL_PATH_ENABLED = "inceptor.scheduler.furion.full.path.enabled";
}
