package io.zennenex.guardian.client;

import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.AccessTokenVo;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.GroupVo;
import io.zennenex.guardian.common.model.LabelVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.PrincipalVo;
import io.zennenex.guardian.common.model.PrincipalsVo;
import io.zennenex.guardian.common.model.PwPolicyVo;
import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.common.model.RoleVo;
import io.zennenex.guardian.common.model.ServiceVo;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.common.model.internal.AdminRoleVo;
import io.zennenex.guardian.common.model.metrics.HealthStatus;
import io.zennenex.guardian.common.model.v2.PolicyVo;
import io.zennenex.guardian.common.model.v2.StatementVo;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * abstraction for client operations to the Guardian server.
 */
public interface GuardianClient extends GuardianInterface<GuardianClient> {

	/**
	 * register a service (its type, name, description and configuration) with the Guardian server
	 */
	void register(String serviceType, String serviceName, String description, Map<String, String> configs) throws GuardianClientException;

	/**
	 * authenticate user from remote Guardian server
	 *
	 * @param userName user to authenticate
	 * @param password user's password
	 * @return true for success
	 * @throws GuardianClientException
	 */
	boolean authenticate(String userName, String password) throws GuardianClientException;

	/**
	 * get user info
	 *
	 * @param name user to get
	 * @return UserVo
	 */
	UserVo getUser(String name) throws GuardianClientException;

	/**
	 * list all users
	 *
	 * @return list of all users
	 */
	List<UserVo> getUsers() throws GuardianClientException;

	/**
	 * list the users whose name starts with a prefix.
	 *
	 * @param prefix start of the user names, all users when empty
	 * @return list of users
	 */
	List<UserVo> getUsers(String prefix) throws GuardianClientException;

	/**
	 * list users in page.
	 *
	 * @return page of users
	 */
	PageSearchResult<UserVo> getUsers(int pageSize, String cookie, boolean detailInfo) throws GuardianClientException;

	/**
	 * get if one user has permission
	 *
	 * @return true for has permission, false for not
	 */
	boolean checkAccess(String userName, PermissionVo permission) throws GuardianClientException;

	/**
	 * The three-argument forms also grant access when the permission is held on a parent of the
	 * data source, if inherited is true.
	 */
	boolean checkAccess(String userName, PermissionVo permission, boolean inherited) throws
			GuardianClientException;

	/**
	 * Overloaded with the single-PermissionVo form, so a null literal second argument is ambiguous
	 * and must be cast.
	 */
	boolean checkAccess(String userName, List<PermissionVo> permissions) throws GuardianClientException;

	boolean checkAccess(String userName, List<PermissionVo> permissions, boolean inherited) throws
			GuardianClientException;

	/**
	 * Takes the same arguments as the list form of checkAccess, so calling the wrong name still
	 * compiles.
	 */
	boolean checkAnyAccess(String userName, List<PermissionVo> permissions) throws GuardianClientException;

	boolean checkAnyAccess(String userName, List<PermissionVo> permissions, boolean inherited) throws
			GuardianClientException;

	List<PermissionVo> userPermissions(String userName) throws GuardianClientException;

	List<PermissionVo> userPermissions(String userName, String objectType) throws GuardianClientException;

	List<PermissionVo> userPermissions(String userName, String objectType, List<String> objectPath) throws GuardianClientException;

	List<PermissionVo> userPermissions(String userName, String objectType, List<String> objectPath,
																		 boolean isInherit) throws GuardianClientException;

	/**
	 * substring filters the permissions by a substring of their data source.
	 */
	List<PermissionVo> userPermissions(String userName, String component, List<String> objectPath,
																		 boolean isInherit, String substring) throws GuardianClientException;

	/**
	 * Returns the names of the child nodes of objectPath on which the user holds action (any action
	 * when null), filtered by substring when given.
	 */
	List<String> userAuthorizedDataNodes(String userName, String component, List<String> objectPath,
																			 String action, String substring) throws GuardianClientException;

	List<PermissionVo> rolePermissions(String role) throws GuardianClientException;

	List<PermissionVo> rolePermissions(String role, String objectType) throws GuardianClientException;

	List<PermissionVo> rolePermissions(String role, String objectType, List<String> objectPath) throws GuardianClientException;

	List<PermissionVo> rolePermissions(String role, String objectType, List<String> objectPath,
																		 boolean isInherit) throws GuardianClientException;

	/**
	 * list permissions of one groups
	 *
	 * @param group group to list for
	 * @return list of permissions one group has
	 */
	List<PermissionVo> groupPermissions(String group) throws GuardianClientException;

	List<PermissionVo> groupPermissions(String group, String objectType) throws GuardianClientException;

	List<PermissionVo> groupPermissions(String group, String objectType, List<String> objectPath) throws GuardianClientException;

	List<PermissionVo> groupPermissions(String group, String objectType, List<String> objectPath,
																			boolean isInherit) throws GuardianClientException;

	/**
	 * list all permissions in this cluster
	 *
	 * @return list of all permissions
	 */
	List<PermissionVo> listPermissions() throws GuardianClientException;

	List<PermissionVo> listPermissions(String objectType) throws GuardianClientException;

	List<PermissionVo> listPermissions(String objectType,
																		 List<String> objectPath) throws GuardianClientException;

	List<PermissionVo> listPermissions(String objectType, List<String> objectPath, boolean isInherited)
			throws GuardianClientException;

	List<EntityPermissionVo> searchPermissions(String objType, List<String> objectPath)
			throws GuardianClientException;

	List<EntityPermissionVo> searchPermissions(String objType, List<String> objectPath, boolean inherit)
			throws GuardianClientException;

	/**
	 * Searches by a whole PermissionVo instead of separate type and path arguments.
	 */
	List<EntityPermissionVo> searchPermissions(PermissionVo permVo) throws GuardianClientException;

	/**
	 * Principal name and PrincipalType come first, before the object type and path used by the
	 * shorter forms.
	 */
	List<EntityPermissionVo> searchPermissions(String principal, PrincipalType principalType, String objType, List<String> objPath)
			throws GuardianClientException;

	List<EntityPermissionVo> searchPermissions(String principal, PrincipalType principalType, String objType, List<String> objPath, boolean inherit)
			throws GuardianClientException;

	/**
	 * Component comes first and objectType follows objectPath, an order that differs from
	 * listPermissions and userPermissions.
	 */
	PrincipalsVo searchAuthorizedPrincipals(String component, List<String> objectPath, String objectType,
																					boolean recursive) throws GuardianClientException;

	/**
	 * list all roles.
	 */
	List<RoleVo> getRoles() throws GuardianClientException;

	/**
	 * get one role info by name
	 *
	 * @param name role name
	 * @return role info
	 */
	RoleVo getRole(String name) throws GuardianClientException;

	/**
	 * list all groups.
	 *
	 * @return list of all groups.
	 */
	List<GroupVo> getGroups() throws GuardianClientException;

	/**
	 * get one group info by name
	 *
	 * @param name group name
	 * @return group info
	 */
	GroupVo getGroup(String name) throws GuardianClientException;

	/**
	 * findOwners starts from a group and findOwnedGroups starts from a user; each takes a
	 * recursive flag.
	 */
	List<UserVo> findOwners(String groupName, boolean isRecursive) throws GuardianClientException;

	List<GroupVo> findOwnedGroups(String userName, boolean isRecursive) throws GuardianClientException;

	/**
	 * read the quota information.
	 *
	 * @param quota the quota contains componentName and quotaUri of the target path
	 * @throws GuardianClientException
	 */
	QuotaVo readQuota(QuotaVo quota) throws GuardianClientException;

	/**
	 * list quotas.
	 *
	 * @param componentName the component name
	 * @param quotaUris     if quotaUris is not empty, will only return quotas in the quotaUris, otherwise return every quota.
	 *                      Noted, last level of obj.path is used as quotaUri.
	 * @throws GuardianClientException
	 */
	List<QuotaVo> listQuotas(String componentName, List<String> quotaUris) throws GuardianClientException;

	/**
	 * read global password policy
	 *
	 * @return password policy
	 */
	PwPolicyVo getPasswordPolicy() throws GuardianClientException;


	/**
	 * get access token
	 *
	 * @return access token
	 */
	@Deprecated
	String getToken();

	/**
	 * get keytab for a specific principal
	 */
	byte[] getKeytab(String principal) throws GuardianClientException, IOException;


	/**
	 * get a list of AccessToken by ownerName
	 *
	 * @param ownerName the owner of AccessToken
	 * @return list of AccessToken
	 * @throws GuardianClientException
	 */
	List<AccessTokenVo> getAccessTokenByOwner(String ownerName) throws GuardianClientException;

	/**
	 * get a list of AccessToken by ownerName
	 *
	 * @param ownerName the owner of AccessToken
	 * @param isReadExpired whether read the expired AccessToken
	 * @return list of AccessToken
	 * @throws GuardianClientException
	 */
	List<AccessTokenVo> getAccessTokenByOwner(String ownerName, boolean isReadExpired) throws GuardianClientException;

	/**
	 * get a AccessToken by id
	 *
	 * @param id AccessToken Id
	 * @return AccessToken
	 * @throws GuardianClientException
	 */
	AccessTokenVo getAccessTokenById(long id) throws GuardianClientException;

	/**
	 * verify the accessToken contents
	 *
	 * @param accessToken access token
	 * @return returns AccessToken while verify success, or returns null if verify fails
	 * @throws GuardianClientException
	 */
	AccessTokenVo verifyAccessToken(AccessTokenVo accessToken) throws GuardianClientException;

	/**
	 * get UGI from the guardian  server
	 *
	 * @param name user name
	 * @return UGI
	 * @throws GuardianClientException
	 */
	@Deprecated
	UserGroupInformation getUgi(String name) throws GuardianClientException;

	/**
	 * get UGI from the guardian  server
	 *
	 * @return UGI
	 * @throws GuardianClientException
	 */
	@Deprecated
	UserGroupInformation getUgi() throws GuardianClientException;

	/**
	 * verify the accessToken and get a UGI from the guardian server
	 *
	 * @param owner       access token owner
	 * @param accessToken access token
	 * @return UGI
	 * @throws GuardianClientException
	 */
	@Deprecated
	UserGroupInformation getUgiByAccessToken(String owner, String accessToken) throws GuardianClientException;

	/**
	 * verify the accessToken and get a UGI from the guardian server
	 *
	 * @param accessToken access token
	 * @return UGI
	 * @throws GuardianClientException
	 */
	@Deprecated
	UserGroupInformation getUgiByAccessToken(String accessToken) throws GuardianClientException;


	/**
	 * verify the Cas ticket and get a UGI from the guardian server
	 *
	 * @param user   cas user
	 * @param ticket cas ticket
	 * @return UGI
	 * @throws GuardianClientException
	 */
	@Deprecated
	UserGroupInformation getUgiByCasTicket(String user, String ticket) throws GuardianClientException;

	/**
	 * verify the Cas ticket and get a UGI from the guardian server
	 *
	 * @param ticket cas ticket
	 * @return UGI
	 * @throws GuardianClientException
	 */
	@Deprecated
	UserGroupInformation getUgiByCasTicket(String ticket) throws GuardianClientException;


	/**
	 * verify the OAuth token and get a UGI from the guardian server
	 *
	 * @param user  OAuth user
	 * @param token OAuth token
	 * @return UGI
	 * @throws GuardianClientException
	 */
	UserGroupInformation getUgiByOAuthToken(String user, String token) throws GuardianClientException;

	/**
	 * verify the OAuth token and get a UGI from the guardian server
	 *
	 * @param token OAuth token
	 * @return UGI
	 * @throws GuardianClientException
	 */
	UserGroupInformation getUgiByOAuthToken(String token) throws GuardianClientException;

	/**
	 * get effective capacity scheduler.
	 *
	 * @param yarnClusterName
	 * @param userGroupName   , if userGroupName is null, get default seheduler
	 * @return scheduler xml snapshot or null if scheduler xml is not exist
	 * @throws GuardianClientException
	 */
	String getYarnSchedulerXml(String yarnClusterName, String userGroupName) throws GuardianClientException;

	/**
	 * get health status of Guardian.
	 *
	 * @return HealthStatus
	 * @throws GuardianClientException
	 */
	HealthStatus getHealthStatus() throws GuardianClientException;

	/**
	 * get effective policies.
	 *
	 * @return list of effective policies.
	 * @throws GuardianClientException
	 */
	List<PolicyVo> getPolicies() throws GuardianClientException;

	/**
	 * get the effective policies of one component.
	 */
	List<PolicyVo> getPolicies(String component) throws GuardianClientException;

	List<StatementVo> getStatements() throws GuardianClientException;

	/**
	 * Takes components as a single String, not a List.
	 */
	List<StatementVo> getStatements(String components) throws GuardianClientException;

	/**
	 * Returns java.sql.Timestamp rather than a long or a java.time type.
	 */
	Timestamp getPolicyUpdateTime(String component) throws GuardianClientException;

	/**
	 * Has the same signature as checkHasAnyAdminRole, so swapping the two names still compiles.
	 */
	boolean checkHasAdminRole(String userName, List<String> roleNames) throws GuardianClientException;

	boolean checkHasAnyAdminRole(String userName, List<String> roleNames) throws GuardianClientException;

	Map<String, List<String>> getAdminPermissions() throws GuardianClientException;

	List<AdminRoleVo> getAdminRoles() throws GuardianClientException;

	AdminRoleVo getAdminRole(String roleName) throws GuardianClientException;

	List<UserVo> getAssignedUsers(String roleName) throws GuardianClientException;

	List<PermissionVo> getGrantedPermissions(String roleName) throws GuardianClientException;

	List<AdminRoleVo> getAssignedRoles(String userName) throws GuardianClientException;

	LabelVo getLabelByName(String labelName) throws GuardianClientException;

	List<String> getUsersByLabel(String labelName) throws GuardianClientException;

	List<String> getGroupsByLabel(String labelName) throws GuardianClientException;

	List<String> getRolesByLabel(String labelName) throws GuardianClientException;

	/**
	 * The PrincipalType comes before the label name here, the reverse of clearLabelPrincipals in
	 * GuardianAdmin.
	 */
	List<PrincipalVo> getPrincipalsByLabel(PrincipalType principalType, String labelName) throws GuardianClientException;

	List<PrincipalVo> getPrincipalsByLabel(String labelName) throws GuardianClientException;

	/**
	 * Spelled getUserlabels with a lower-case l, unlike getGroupLabels and getRoleLabels.
	 */
	List<LabelVo> getUserlabels(String userName) throws GuardianClientException;

	List<LabelVo> getGroupLabels(String groupName) throws GuardianClientException;

	List<LabelVo> getRoleLabels(String roleName) throws GuardianClientException;

	List<LabelVo> getLabelsByPrincipal(PrincipalVo principalVo) throws GuardianClientException;

	List<LabelVo> getAllLabels() throws GuardianClientException;

	ServiceVo getEffectiveService(String serviceName) throws GuardianClientException;

	/**
	 * Adds the service type to the name-only lookup.
	 */
	ServiceVo getEffectiveService(String serviceType, String serviceName) throws GuardianClientException;

}
