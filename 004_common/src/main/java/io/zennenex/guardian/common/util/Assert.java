/*
 * Validates request objects through overloaded assertLegal methods, each of which stops at the
 * first missing piece by throwing GuardianException. Composite checks reuse smaller ones: the
 * group check calls the principal check, and a private resource check is shared by the permission,
 * quota and node-rename checks. Every check tests an object before its fields, because each later
 * call dereferences what the earlier one proved non-null.
 */
package io.zennenex.guardian.common.util;

import io.zennenex.guardian.common.exception.ErrorCodes;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.Krb5PrincipalVo;
import io.zennenex.guardian.common.model.PrincipalVo;
import io.zennenex.guardian.common.model.ServiceVo;
import io.zennenex.guardian.common.model.TrustRelationVo;
import io.zennenex.guardian.common.model.rest.RenameNodeRequestVo;
import io.zennenex.guardian.common.model.v2.PermVo;
import io.zennenex.guardian.common.model.v2.PrincGroupVo;
import io.zennenex.guardian.common.model.v2.QuotaVo;
import io.zennenex.guardian.common.model.v2.ResourceVo;

/**
 * Checks of request objects before they are used. A missing object or field throws
 * UNEXPECTED_NULL_FIELDS, an empty name UNEXPECTED_EMPTY_FIELDS, each with the field's name.
 */
public class Assert {

  private Assert() {
  }

  /**
   * Null fails here as well as the empty string, because StringUtils.isEmpty treats both as empty.
   * Either way the error is UNEXPECTED_EMPTY_FIELDS with the fixed name value.
   */
  public static void assertLegal(String value) throws GuardianException {
    notEmpty(value, "value");
  }

  public static void assertLegal(ServiceVo serviceVo) throws GuardianException {
    notNull(serviceVo, "service");
    notEmpty(serviceVo.getServiceType(), "serviceType");
    notEmpty(serviceVo.getServiceName(), "serviceName");
  }

  public static void assertLegal(TrustRelationVo trustRelationVo) throws GuardianException {
    notNull(trustRelationVo, "trustRelation");
    // Each domain is checked for null before its realm is read. Otherwise a missing domain would
    // throw NullPointerException instead of a GuardianException that names the field.
    notNull(trustRelationVo.getSourceDomain(), "sourceDomain");
    notEmpty(trustRelationVo.getSourceDomain().getRealm(), "sourceDomain.realm");
    notNull(trustRelationVo.getTargetDomain(), "targetDomain");
    notEmpty(trustRelationVo.getTargetDomain().getRealm(), "targetDomain.realm");
    // The type only has to be present; its value is not checked.
    notNull(trustRelationVo.getType(), "type");
  }

  public static void assertLegal(Krb5PrincipalVo krb5PrincipalVo) throws GuardianException {
    notNull(krb5PrincipalVo, "krb5Principal");
    notEmpty(krb5PrincipalVo.getPrincipal(), "principal");
  }

  public static void assertLegal(PrincipalVo principalVo) throws GuardianException {
    notNull(principalVo, "principal");
    notNull(principalVo.getPrincipalType(), "principalType");
    notEmpty(principalVo.getPrincipal(), "principal");
  }

  public static void assertLegal(PrincGroupVo princGroupVo) throws GuardianException {
    notNull(princGroupVo, "principalGroup");
    // Delegates to the principal check, so a missing member is reported as principal, not
    // principalGroup.
    assertLegal(princGroupVo.getPrinc());
    notNull(princGroupVo.getGroupVo(), "group");
    notEmpty(princGroupVo.getGroupVo().getGroupName(), "groupName");
  }

  public static void assertLegal(PermVo permVo) throws GuardianException {
    notNull(permVo, "perm");
    // The name passed in prefixes the reported field. For example, a perm whose resource has no
    // service name fails with resourceVo.serviceName.
    assertLegal(permVo.getResourceVo(), "resourceVo");
    notNull(permVo.getPermActionVo(), "permActionVo");
    notEmpty(permVo.getPermActionVo().getAction(), "action");
  }

  public static void assertLegal(QuotaVo quotaVo) throws GuardianException {
    notNull(quotaVo, "quota");
    assertLegal(quotaVo.getResourceVo(), "resourceVo");
  }

  public static void assertLegal(RenameNodeRequestVo renameNodeVo) throws GuardianException {
    notNull(renameNodeVo, "renameNode");
    assertLegal(renameNodeVo.getOldResourceVo(), "oldResourceVo");
    assertLegal(renameNodeVo.getNewResourceVo(), "newResourceVo");
    // The data source is required only for a rename, on both the old and the new resource, so the
    // shared resource check leaves it out. A missing or empty data source fails with
    // UNEXPECTED_EMPTY_FIELDS.
    if (renameNodeVo.getOldResourceVo().getDataSource() == null
        || renameNodeVo.getOldResourceVo().getDataSource().isEmpty()) {
      throw new GuardianException(ErrorCodes.UNEXPECTED_EMPTY_FIELDS, "oldResourceVo.dataSource");
    }
    if (renameNodeVo.getNewResourceVo().getDataSource() == null
        || renameNodeVo.getNewResourceVo().getDataSource().isEmpty()) {
      throw new GuardianException(ErrorCodes.UNEXPECTED_EMPTY_FIELDS, "newResourceVo.dataSource");
    }
  }

  /**
   * The name is reported as is for a null resource, and with .serviceName appended when the
   * service name is missing or empty.
   */
  private static void assertLegal(ResourceVo resourceVo, String name) throws GuardianException {
    notNull(resourceVo, name);
    notEmpty(resourceVo.getServiceName(), name + ".serviceName");
  }

  private static void notNull(Object value, String name) throws GuardianException {
    if (value == null) {
      throw new GuardianException(ErrorCodes.UNEXPECTED_NULL_FIELDS, name);
    }
  }

  /**
   * A null string counts as empty here, so a missing string field reports UNEXPECTED_EMPTY_FIELDS
   * rather than UNEXPECTED_NULL_FIELDS.
   */
  private static void notEmpty(String value, String name) throws GuardianException {
    if (StringUtils.isEmpty(value)) {
      throw new GuardianException(ErrorCodes.UNEXPECTED_EMPTY_FIELDS, name);
    }
  }
}
