/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.metastore.api;

/**
 * A metastore object; the plug-in only names the type.
 */
public class Partition {
}
