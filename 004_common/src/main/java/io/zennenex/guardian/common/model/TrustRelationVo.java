/*
 * Describes trust between two domains as an API model: a source, a target and the direction of
 * trust. Equality covers all three fields, each compared null-safely, and hashCode mixes the same
 * three in the same order so the two stay consistent. By the enum's comments, an OUTGOING relation
 * from A to B describes the same trust as an INCOMING one from B to A, yet equals treats these as
 * different objects.
 */
package io.zennenex.guardian.common.model;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModelProperty;

@Api(value = "TrustRelationVo", description = "Trust relation info")
public class TrustRelationVo {

    @ApiModelProperty(required = false, value = "Source domain")
    private DomainVo sourceDomain;
    @ApiModelProperty(required = true, value = "Target domain")
    private DomainVo targetDomain;
    @ApiModelProperty(required = true, value = "Trust relation type: outgoing, incoming or two-way")
    private TrustRelationType type;

    public TrustRelationVo() {
    }

    public TrustRelationVo(DomainVo sourceDomain, DomainVo targetDomain, TrustRelationType type) {
        this.sourceDomain = sourceDomain;
        this.targetDomain = targetDomain;
        this.type = type;
    }

    public DomainVo getSourceDomain() {
        return sourceDomain;
    }

    public void setSourceDomain(DomainVo sourceDomain) {
        this.sourceDomain = sourceDomain;
    }

    public DomainVo getTargetDomain() {
        return targetDomain;
    }

    public void setTargetDomain(DomainVo targetDomain) {
        this.targetDomain = targetDomain;
    }

    public TrustRelationType getType() {
        return type;
    }

    public void setType(TrustRelationType type) {
        this.type = type;
    }

    /**
     * The direction is read from the source's side, so swapping the domains also requires swapping
     * INCOMING and OUTGOING. TWO_WAY is symmetric.
     */
    public enum TrustRelationType {
        INCOMING, // targetDomain trusts sourceDomain
        OUTGOING, // sourceDomain trusts targetDomain
        TWO_WAY;  // sourceDomain and targetDomain trust each other
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }

        TrustRelationVo that = (TrustRelationVo)o;

        // A null source matches only a null source; otherwise DomainVo.equals decides.
        if(sourceDomain != null ? !sourceDomain.equals(that.sourceDomain) : that.sourceDomain != null) {
            return false;
        }
        if(targetDomain != null ? !targetDomain.equals(that.targetDomain) : that.targetDomain != null) {
            return false;
        }
        // Enum constants are singletons, so identity comparison suffices, and two null types also
        // match.
        return type == that.type;
    }

    @Override
    public int hashCode() {
        // Starts from the source's hash, then folds in the target and the type with factor 31;
        // each null part contributes 0.
        int result = sourceDomain != null ? sourceDomain.hashCode() : 0;
        result = 31 * result + (targetDomain != null ? targetDomain.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TrustRelationVo{" +
                "sourceDomain=" + sourceDomain +
                ", targetDomain=" + targetDomain +
                ", type=" + type +
                '}';
    }
}
