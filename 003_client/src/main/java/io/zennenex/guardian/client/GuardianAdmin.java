package io.zennenex.guardian.client;

import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.AccessTokenVo;
import io.zennenex.guardian.common.model.DomainVo;
import io.zennenex.guardian.common.model.EntityGroupVo;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.EntityRoleVo;
import io.zennenex.guardian.common.model.GroupVo;
import io.zennenex.guardian.common.model.LabelVo;
import io.zennenex.guardian.common.model.PermObjVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.PrincipalVo;
import io.zennenex.guardian.common.model.PwPolicyVo;
import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.common.model.RoleVo;
import io.zennenex.guardian.common.model.ServiceVo;
import io.zennenex.guardian.common.model.TrustRelationVo;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.common.model.internal.AdminRoleVo;
import io.zennenex.guardian.common.model.v2.PolicyVo;

import java.io.IOException;
import java.util.List;

/**
 * abstraction for admin operations to the Guardian server.
 */
public interface GuardianAdmin extends GuardianInterface<GuardianAdmin> {

	/**
	 * Methods that return void report failure only by throwing GuardianClientException, so a
	 * normal return is the only sign that the call succeeded.
	 */
	void addUser(UserVo user) throws GuardianClientException;

	void updateUser(UserVo user) throws GuardianClientException;

	void delUser(UserVo user) throws GuardianClientException;

	void addPermission(PermissionVo permission) throws GuardianClientException;

	void delPermission(PermissionVo permission) throws GuardianClientException;

	void delPermObj(PermObjVo permObjVo) throws GuardianClientException;

	/**
	 * Move permission object to another place.
	 *
	 * @param permObjVo  the permission object.
	 * @param permObjVo1 the target position.
	 * @throws GuardianClientException
	 */
	void movePermObj(PermObjVo permObjVo, PermObjVo permObjVo1) throws GuardianClientException;

	/**
	 * Both parameters share one type, so the compiler cannot catch the two arguments being
	 * swapped.
	 */
	void renamePermObj(PermObjVo permObjVo, PermObjVo permObjVo1) throws GuardianClientException;

	void grant(EntityPermissionVo entityPermissionVo) throws GuardianClientException;

	void revoke(EntityPermissionVo entityPermissionVo) throws GuardianClientException;

	void addRole(RoleVo role) throws GuardianClientException;

	void updateRole(RoleVo role) throws GuardianClientException;

	void delRole(RoleVo role) throws GuardianClientException;

	void addGroup(GroupVo group) throws GuardianClientException;

	void updateGroup(GroupVo group) throws GuardianClientException;

	void delGroup(GroupVo group) throws GuardianClientException;

	/**
	 * Overloaded by argument type with the EntityGroupVo form; a bare null argument is ambiguous
	 * and needs a cast to pick one.
	 */
	void assign(EntityRoleVo entityRoleVo) throws GuardianClientException;

	/**
	 * Same overload rule as assign: a null literal needs a cast to choose between the role and
	 * group forms.
	 */
	void deassign(EntityRoleVo entityRoleVo) throws GuardianClientException;

	void assign(EntityGroupVo entityGroupVo) throws GuardianClientException;

	void deassign(EntityGroupVo entityGroupVo) throws GuardianClientException;

	/**
	 * Group and owner are both plain Strings, so the compiler does not check their order.
	 */
	void addGroupOwner(String groupName, String owner) throws GuardianClientException;

	void removeGroupOwner(String groupName, String owner) throws GuardianClientException;

	/**
	 * add a quota.
	 *
	 * @param quota the quota contains fileSetName and quotaUri of the target path
	 * @throws GuardianClientException
	 */
	void addQuota(QuotaVo quota) throws GuardianClientException;

	/**
	 * update a quota.
	 *
	 * @param quota the quota contains componentName and quotaUri of the target path, the quota is new
	 * @throws GuardianClientException
	 */
	void updateQuota(QuotaVo quota) throws GuardianClientException;

	/**
	 * delete a quota. For cascade deleting, please use {@link #deleteQuota(QuotaVo, boolean) deleteQuota}
	 *
	 * @param quota the quota contains componentName and quotaUri of the target path
	 * @throws GuardianClientException
	 */
	void deleteQuota(QuotaVo quota) throws GuardianClientException;

	/**
	 * delete a quota.
	 *
	 * @param quota     the quota contains componentName and quotaUri of the target path
	 * @param cascading delete quota recursively if cascading is true
	 * @throws GuardianClientException
	 * @see #deleteQuota(QuotaVo)
	 */
	void deleteQuota(QuotaVo quota, boolean cascading) throws GuardianClientException;

	/**
	 * delete quota by component name.
	 *
	 * @param component the component name.
	 * @throws GuardianClientException
	 */
	void deleteQuotaComponent(String component) throws GuardianClientException;

	void lockUser(UserVo user) throws GuardianClientException;

	void unlockUser(UserVo user) throws GuardianClientException;

	List<ServiceVo> listRegisteredServices() throws GuardianClientException;

	void removeService(ServiceVo service) throws GuardianClientException;

	void removeServices(List<ServiceVo> services) throws GuardianClientException;

	void updatePasswordPolicy(PwPolicyVo pwPolicyVo) throws GuardianClientException;

	/**
	 * add a trust relation.
	 *
	 * @param trustRelationVo the trust relation to add.
	 */
	void addTrustRelation(TrustRelationVo trustRelationVo) throws GuardianClientException;

	/**
	 * delete a trust relation.
	 *
	 * @param trustRelationVo the trust relation to delete.
	 */
	void delTrustRelation(TrustRelationVo trustRelationVo) throws GuardianClientException;

	/**
	 * show all trust relations.
	 */
	List<TrustRelationVo> listTrustRelations() throws GuardianClientException;

	/**
	 * add a foreign domain.
	 *
	 * @param domainVo a foreign domain to add.
	 * @throws GuardianClientException
	 */

	void addDomain(DomainVo domainVo) throws GuardianClientException;

	/**
	 * update domain info.
	 *
	 * @param domainVo a foreign domain to be updated.
	 * @throws GuardianClientException
	 */
	void updateDomain(DomainVo domainVo) throws GuardianClientException;

	/**
	 * delete a foreign domain.
	 *
	 * @param domainName a foreign domain to be removed.
	 * @throws GuardianClientException
	 */
	void delDomain(String domainName) throws GuardianClientException;

	/**
	 * get the local domain info.
	 *
	 * @throws GuardianClientException
	 */
	DomainVo getLocalDomain() throws GuardianClientException;

	/**
	 * generate keytabs.
	 *
	 * @param pricipals list of principals.
	 * @return keytabs
	 */
	byte[] generateKeytabs(List<String> pricipals) throws GuardianClientException, IOException;


	/**
	 * add a new AccessToken
	 *
	 * @param accessToken accessToken to be created
	 * @return created accessToken
	 * @throws GuardianClientException
	 */
	AccessTokenVo createAccessToken(AccessTokenVo accessToken) throws GuardianClientException;

	/**
	 * delete specific AccessToken
	 *
	 * @param accessTokenId the id of accessToken to be deleted
	 * @throws GuardianClientException
	 */
	void deleteAccessTokenVo(long accessTokenId) throws GuardianClientException;

	/**
	 * update specific AccessToken
	 *
	 * @param accessToken contains modified fields
	 * @return modified accessToken
	 * @throws GuardianClientException
	 */
	AccessTokenVo updateAccessTokenVo(AccessTokenVo accessToken) throws GuardianClientException;

	/**
	 * Returns the policy instead of void, unlike addUser or addRole. deletePolicy takes a
	 * primitive long id rather than a PolicyVo, so null cannot be passed there.
	 */
	PolicyVo addPolicy(PolicyVo policyVo) throws GuardianClientException;

	void deletePolicy(long id) throws GuardianClientException;

	PolicyVo updatePolicy(PolicyVo policyVo) throws GuardianClientException;

	AdminRoleVo addAdminRole(AdminRoleVo role) throws GuardianClientException;

	/**
	 * Admin roles are deleted by name, while addAdminRole and updateAdminRole take an AdminRoleVo.
	 */
	void deleteAdminRole(String name) throws GuardianClientException;

	/**
	 * Takes the name alongside the AdminRoleVo body, unlike updateRole, which takes only the body.
	 */
	AdminRoleVo updateAdminRole(String name, AdminRoleVo role) throws GuardianClientException;

	/**
	 * Uses the same EntityRoleVo type as assign(EntityRoleVo), so the compiler cannot tell a call
	 * meant for one from a call meant for the other.
	 */
	void assignAdminRole(EntityRoleVo role) throws GuardianClientException;

	void deassignAdminRole(EntityRoleVo role) throws GuardianClientException;

	/**
	 * Admin permissions go to a role named by a String, whereas grant takes an EntityPermissionVo.
	 */
	void grantAdminPermission(String roleName, PermissionVo permissionVo) throws GuardianClientException;

	void revokeAdminPermission(String roleName, PermissionVo permissionVo) throws GuardianClientException;

	LabelVo createLabel(LabelVo labelVo) throws GuardianClientException;

	LabelVo updateLabel(LabelVo labelVo) throws GuardianClientException;

	/**
	 * Labels are deleted by LabelVo, while the tag and untag methods name the label by String.
	 */
	void deleteLabel(LabelVo labelVo) throws GuardianClientException;

	void tagUser(String user, String label) throws GuardianClientException;

	void tagGroup(String group, String label) throws GuardianClientException;

	void tagRole(String role, String label) throws GuardianClientException;

	/**
	 * Accepts a PrincipalVo, where tagUser, tagGroup and tagRole take a bare name String.
	 */
	void tagPrincipal(PrincipalVo principalVo, String label) throws GuardianClientException;

	void untagUser(String user, String label) throws GuardianClientException;

	void untagGroup(String group, String label) throws GuardianClientException;

	void untagRole(String role, String label) throws GuardianClientException;

	void untagPrincipal(PrincipalVo principalVo, String label) throws GuardianClientException;

	/**
	 * The single-argument untag forms take no label, unlike the two-argument forms that name one.
	 */
	void untagUser(String user) throws GuardianClientException;

	void untagGroup(String group) throws GuardianClientException;

	void untagRole(String role) throws GuardianClientException;

	void untagPrincipal(PrincipalVo principalVo) throws GuardianClientException;

	void clearLabelPrincipals(String label) throws GuardianClientException;

	/**
	 * Adds a PrincipalType argument to the label-only form, with the label first.
	 */
	void clearLabelPrincipals(String label, PrincipalType principalType) throws GuardianClientException;
}
