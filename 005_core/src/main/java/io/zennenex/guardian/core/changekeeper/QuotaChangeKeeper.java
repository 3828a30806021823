/*
 * Queues quota cache changes with ChangeManager. The singleton captures the cache-enabled flag
 * when it is built. updateOrDelete reduces a QuotaVo to a SimpleQuotaVo built only from its
 * datasource and queues it under the quota's component, so updates and deletions produce the same
 * kind of change.
 */
package io.zennenex.guardian.core.changekeeper;

import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.common.model.internal.SimpleQuotaVo;
import io.zennenex.guardian.core.manager.ChangeManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class QuotaChangeKeeper {
  private static final Logger LOG = LoggerFactory.getLogger(QuotaChangeKeeper.class);
  private ChangeManager changeManager;
  private long cacheStartTime;
  private boolean cacheEnabled;


  private QuotaChangeKeeper() {
    this.changeManager = ChangeManager.getInstance();
    this.cacheStartTime = changeManager.getStartTime();
    this.cacheEnabled = changeManager.isCacheEnabled();
  }

  /**
   * Created eagerly when the class loads, so ChangeManager.getInstance must already work at that
   * point.
   */
  private static QuotaChangeKeeper instance = new QuotaChangeKeeper();

  public static QuotaChangeKeeper getInstance() {
    return instance;
  }

  public void updateOrDelete(QuotaVo quotaVo) {
    if (!cacheEnabled) {
      LOG.info("Quota Cache of Guardian Service is not enabled. Skip cache update");
      return;
    }
    String component = quotaVo.getComponent();
    SimpleQuotaVo simpleQuotaVo = new SimpleQuotaVo(quotaVo.getDataSource());
    changeManager.addChange(component, simpleQuotaVo);
  }

}
