/*
 * Reduces a QuotaVo to what a quota cache update needs: its component, and a SimpleQuotaVo holding
 * only its data source. A null argument throws.
 */
package io.zennenex.guardian.common.model.internal;

import io.zennenex.guardian.common.model.QuotaVo;

public class QuotaCacheChange {

    private String component;
    private SimpleQuotaVo quotaVo;

    public QuotaCacheChange(QuotaVo quotaVo) {
        this.component = quotaVo.getComponent();
        this.quotaVo = new SimpleQuotaVo(quotaVo.getDataSource());
    }

    public String getComponent() {
        return component;
    }

    public SimpleQuotaVo getQuotaVo() {
        return quotaVo;
    }
}
