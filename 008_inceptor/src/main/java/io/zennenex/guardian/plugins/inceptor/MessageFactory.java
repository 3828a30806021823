/*
 * Defines the contract for building notification messages about metastore events: one builder each
 * for creating and dropping databases, creating, altering and dropping tables, and adding,
 * altering and dropping partitions. Each subclass also names the message format it produces.
 * Subclasses also get the metastore URIs and Kerberos principal, which are read from hive-site.xml
 * when the class is initialized.
 */
package io.zennenex.guardian.plugins.inceptor;

import io.zennenex.guardian.plugins.common.inceptor.metastore.messaging.AddPartitionMessage;
import io.zennenex.guardian.plugins.common.inceptor.metastore.messaging.AlterPartitionMessage;
import io.zennenex.guardian.plugins.common.inceptor.metastore.messaging.AlterTableMessage;
import io.zennenex.guardian.plugins.common.inceptor.metastore.messaging.CreateDatabaseMessage;
import io.zennenex.guardian.plugins.common.inceptor.metastore.messaging.CreateTableMessage;
import io.zennenex.guardian.plugins.common.inceptor.metastore.messaging.DropDatabaseMessage;
import io.zennenex.guardian.plugins.common.inceptor.metastore.messaging.DropPartitionMessage;
import io.zennenex.guardian.plugins.common.inceptor.metastore.messaging.DropTableMessage;

import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;

/**
 * This class provides factory methods to build the notification messages.
 */
public abstract class MessageFactory {
  /**
   * Shared by all subclasses and loaded once when the class is initialized.
   */
  protected static final Configuration CONF = new Configuration();

  static {
    // This block must stay above the two fields below. Static initializers run in text order, so
    // moving it after them would read the settings before hive-site.xml is added.
    CONF.addResource("hive-site.xml");
  }

  /**
   * HiveConf.getVar falls back to the variable's default when hive-site.xml does not set it.
   */
  protected static final String MS_SERVER_URL
      = HiveConf.getVar(CONF, HiveConf.ConfVars.METASTOREURIS);
  protected static final String MS_SERVICE_PRINCIPAL
      = HiveConf.getVar(CONF, HiveConf.ConfVars.METASTORE_KERBEROS_PRINCIPAL);

  public abstract String getMessageFormat();
  public abstract CreateDatabaseMessage buildCreateDatabaseMessage(Database db);
  public abstract DropDatabaseMessage buildDropDatabaseMessage(Database db);
  public abstract CreateTableMessage buildCreateTableMessage(Table table);
  /**
   * Alter builders receive both the old and the new state of the object.
   */
  public abstract AlterTableMessage buildAlterTableMessage(Table before, Table after);
  public abstract DropTableMessage buildDropTableMessage(Table table);
  public abstract AddPartitionMessage buildAddPartitionMessage(Table table,
      List<Partition> partitions);
  public abstract AlterPartitionMessage buildAlterPartitionMessage(Partition before,
      Partition after);
  public abstract DropPartitionMessage buildDropPartitionMessage(Table table,
      Partition partition);
}
