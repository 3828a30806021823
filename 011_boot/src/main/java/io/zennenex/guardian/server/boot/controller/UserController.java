/*
 * Serves the user REST API: each handler reads the Fortress Session stored under the
 * FORTRESS_SESSION HTTP-session attribute and hands it, with path, query or body values, to one of
 * three managers. UserManager covers listing, reading, creating, updating, deleting, password
 * change, lock and unlock, and keytab generation; GroupManager answers owned-group queries;
 * LabelManager lists, tags, untags and clears user labels. The list and single-user reads strip
 * mobile, phone, labels and timestamps unless the caller asks for revision 1 or higher. The keytab
 * handlers turn a file path returned by the manager into a streamed octet-stream download.
 */
package io.zennenex.guardian.server.boot.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.GroupVo;
import io.zennenex.guardian.common.model.LabelVo;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.PrincipalVo;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.common.model.audit.AuditField;
import io.zennenex.guardian.common.model.audit.AuditLevel;
import io.zennenex.guardian.common.model.query.PagedResult;
import io.zennenex.guardian.core.manager.GroupManager;
import io.zennenex.guardian.core.manager.LabelManager;
import io.zennenex.guardian.core.manager.UserManager;
import io.zennenex.guardian.server.boot.aspect.audit.Auditable;
import io.zennenex.guardian.server.boot.aspect.pathresolver.ResolvePath;
import io.zennenex.guardian.server.boot.aspect.pathresolver.ResolveValue;
import io.zennenex.guardian.server.boot.entity.request.KeytabPrincipalEntity;
import io.zennenex.guardian.server.boot.entity.request.UpdatePasswordRequestEntity;
import io.zennenex.guardian.server.boot.util.RestUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.directory.fortress.core.impl.params.PrincFilterParams;
import org.apache.directory.fortress.core.model.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/users")
@Api(tags = "users", description = "User")
public class UserController {

  /**
   * The three managers are field-injected by Spring after construction, so they stay null if the
   * class is created directly outside the container.
   */
  @Autowired
  private UserManager userManager;

  @Autowired
  private GroupManager groupManager;

  @Autowired
  private LabelManager labelManager;

  /**
   * Returns Object because the response is either a PagedResult or a bare list of users, chosen by
   * pageSize after the query runs.
   */
  @GetMapping
  @ApiOperation(value = "Return list of users",
      notes = "login required")
  @Auditable(field = AuditField.USER, requestClass = "ListUserRequest",
      level = AuditLevel.READ, operationFormat =
      "list users, searchVal: [%s], pagingCookie: [%s], pageSize: [%s], sorting: [%s]")
  public Object getAllUsers(HttpServletRequest request,
      @RequestParam(name = "searchVal", defaultValue = "", required = false) String searchVal,
      @RequestParam(name = "pagingCookie", required = false) String pagingCookie,
      @RequestParam(name = "pageSize", defaultValue = "-1", required = false) Integer pageSize,
      @RequestParam(name = "sorting", defaultValue = "false", required = false) Boolean sorting,
      @RequestParam(name = "revision", defaultValue = "0", required = false) Integer revision)
      throws GuardianException {
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");

    // searchVal defaults to an empty string and pageSize to -1, so a request with no query
    // parameters builds filters with no paging cookie and a non-positive page size.
    PrincFilterParams filterParams =
        new PrincFilterParams.Builder().searchVal(searchVal).pagingCookie(pagingCookie)
            .pageSize(pageSize).sorting(sorting).build();
    List<UserVo> users = userManager.getAllUsers(session, filterParams);
    // A revision below 1 (the default is 0) selects the reduced response: mobile, phone, labels
    // and both timestamps are nulled on each returned user in place, while revision 1 or higher
    // keeps them. A null list skips the loop and is returned as is.
    if (users != null && revision < 1) {
      for (UserVo userVo : users) {
        userVo.setMobile(null);
        userVo.setPhone(null);
        userVo.setLabels(null);
        userVo.setCreateTime(null);
        userVo.setModifyTime(null);
      }
    }
    // With pageSize=20 the list is wrapped together with the cookie read from filterParams after
    // the manager call, so the caller receives whatever cookie the params hold at that point; with
    // the default -1, or with 0, the bare list is returned.
    if (pageSize > 0) {
      return new PagedResult(filterParams.getPagingCookie(), users);
    } else {
      return users;
    }
  }

  @PostMapping
  @ApiOperation(value = "Add user", notes = "login is needed")
  @Auditable(field = AuditField.USER, requestClass = "CreateUserRequest",
      level = AuditLevel.ADD, operationFormat = "add user [%s]")
  public UserVo createUser(HttpServletRequest request, @RequestBody UserVo userVo)
      throws GuardianException {
    // The manager's UserVo is returned as is, without the revision trimming applied to reads.
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
    return userManager.addUser(session, userVo);
  }

  @DeleteMapping("/{username}")
  @ApiOperation(value = "Delete user", notes = "login is needed")
  @Auditable(field = AuditField.USER, requestClass = "DeleteUserRequest",
      level = AuditLevel.DELETE, operationFormat = "delete user [%s]")
  public void deleteUser(HttpServletRequest request, @PathVariable("username") String username)
      throws GuardianException {
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
    userManager.deleteUser(session, username);
  }

  @GetMapping("/{username}")
  @ApiOperation(value = "Get user", notes = "login is needed")
  @Auditable(field = AuditField.USER, requestClass = "UserInfoRequest",
      level = AuditLevel.READ, operationFormat = "read user [%s]")
  public UserVo getUser(HttpServletRequest request, @PathVariable("username") String username,
      @RequestParam(name = "revision", defaultValue = "0", required = false) Integer revision)
      throws GuardianException {
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
    // The lookup key is a UserVo built from the path username alone; a null result skips the
    // trimming and yields an empty response body, and the same revision rule as the list endpoint
    // decides which fields are cleared.
    UserVo userVo = userManager.getUser(session, new UserVo(username));
    if (userVo != null && revision < 1) {
      userVo.setMobile(null);
      userVo.setPhone(null);
      userVo.setLabels(null);
      userVo.setCreateTime(null);
      userVo.setModifyTime(null);
    }
    return userVo;
  }

  @PutMapping("/{username}")
  @ApiOperation(value = "Update user", notes = "login is needed")
  @Auditable(field = AuditField.USER, requestClass = "UpdateUserRequest",
      level = AuditLevel.UPDATE, operationFormat = "update user [%s] to [%s]")
  public UserVo updateUser(HttpServletRequest request, @PathVariable("username") String username,
      @RequestBody UserVo userVo) throws GuardianException {
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
    // The path username overwrites any userName in the body, so the body cannot redirect the
    // update to a different user.
    userVo.setUserName(username);
    return userManager.updateUser(session, userVo);
  }

  @PutMapping("/{username}/update_password")
  @ApiOperation(value = "Update user's password", notes = "login is needed")
  @Auditable(field = AuditField.USER, requestClass = "UpdatePasswordRequest",
      level = AuditLevel.UPDATE, operationFormat = "update password of user [%s]")
  public void updatePassword(HttpServletRequest request, @PathVariable("username") String username,
      @RequestBody UpdatePasswordRequestEntity updatePasswordRequestEntity)
      throws GuardianException {
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
    // Only the path username identifies the account; both passwords come from the body entity and
    // are passed in order, current first, then new.
    userManager.updateUserPassword(session, username,
        updatePasswordRequestEntity.getCurrentPassword(),
        updatePasswordRequestEntity.getNewPassword());
  }

  /**
   * Lock user.
   */
  @PutMapping("/{username}/lock")
  @ApiOperation(value = "Lock user", notes = "login is needed")
  @Auditable(field = AuditField.USER, requestClass = "LockUserRequest",
      level = AuditLevel.UPDATE, operationFormat = "lock user [%s]")
  public void lockUser(HttpServletRequest request, @PathVariable("username") String username)
      throws GuardianException {
    // Lock and unlock are PUTs with no request body; the username in the path is their only input.
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
    userManager.lockUser(session, username);
  }

  @PutMapping("/{username}/unlock")
  @ApiOperation(value = "Unclock user", notes = "login is needed")
  @Auditable(field = AuditField.USER, requestClass = "UnlockUserRequest",
      level = AuditLevel.UPDATE, operationFormat = "Unlock user [%s]")
  public void unlockUser(HttpServletRequest request, @PathVariable("username") String username)
      throws GuardianException {
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
    userManager.unlockUser(session, username);
  }

  @GetMapping("/**/keytab")
  @ResolvePath
  @ApiOperation(value = "Get user's keytab", notes = "login is needed")
  @Auditable(field = AuditField.USER, requestClass = "KeytabRequest",
      level = AuditLevel.READ, operationFormat = "generate keytab for user [%s]")
  public ResponseEntity<Resource> getKeytab(HttpServletRequest request,
      @ResolveValue String resolvedParam) throws GuardianException, FileNotFoundException {
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
    String username = RestUtil.decode(resolvedParam);
    // The manager returns a filesystem path; if nothing can be opened there, FileInputStream
    // throws FileNotFoundException, which this method declares and lets propagate.
    File file = new File(userManager.getKeytab(session, username));
    InputStreamResource resource = new InputStreamResource(new FileInputStream(file));
    // The content length is taken from file.length() when the response is built, and the type is
    // application/octet-stream; for example, user alice gets the header "attachment;
    // filename=alice.keytab".
    return ResponseEntity.ok().header("Content-Disposition",
        "attachment; filename=" + username + ".keytab").contentLength(
        file.length()).contentType(MediaType.APPLICATION_OCTET_STREAM).body(resource);
  }

  @PostMapping("/multiple/keytabs")
  @ApiOperation(value = "Get multiple user's keytab", notes = "login is needed")
  @Auditable(field = AuditField.USER, requestClass = "MultipleKeytabRequest",
      level = AuditLevel.READ, operationFormat = "generate keytab containing [%s]")
  public ResponseEntity<Resource> getMultipleKeytabs(HttpServletRequest request,
      @RequestBody KeytabPrincipalEntity keytabPrincipalEntity)
      throws GuardianException, FileNotFoundException {
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
    // All requested principals go to the manager in one call, which returns the path of a single
    // file; it is streamed back the same way as the single keytab.
    File file = new File(
        userManager.generateKeytabs(session, keytabPrincipalEntity.getPrincipals()));
    InputStreamResource resource = new InputStreamResource(new FileInputStream(file));
    // Here the Content-Disposition header carries the literal value keytabs, with no attachment
    // filename.
    return ResponseEntity.ok().header("Content-Disposition", "keytabs").contentLength(
        file.length()).contentType(MediaType.APPLICATION_OCTET_STREAM).body(resource);
  }

  @GetMapping("/{username}/ownedGroups")
  @ApiOperation(value = "Get the groups owned by the user", notes = "login is needed")
  @Auditable(field = AuditField.GROUP, requestClass = "OwnedGroupsRequest",
      level = AuditLevel.READ, operationFormat = "get owned groups of user [%s]," +
      " inheritance [%s]")
  public List<GroupVo> findOwnedGroup(HttpServletRequest request,
      @PathVariable("username") String username, @RequestParam(name = "inheritance",
      defaultValue = "false", required = false) Boolean inheritance) throws GuardianException {
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
    // inheritance defaults to false and is passed straight to GroupManager.findOwnedGroups, which
    // decides its effect.
    return groupManager.findOwnedGroups(session, username, inheritance);
  }

  @GetMapping("/{username}/labels")
  @ApiOperation(value = "Get the user labels", notes = "login is needed")
  @Auditable(field = AuditField.LABEL, requestClass = "GetLabelsByPrincipalRequest",
      level = AuditLevel.READ, operationFormat = "Get labels for the user [%s]")
  public List<LabelVo> getUserLabels(HttpServletRequest request,
      @PathVariable("username") String username) throws GuardianException {
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
    // The principal type is sent as the enum constant's name, the string USER, rather than as the
    // enum itself.
    return labelManager.getLabelByPrincipal(session, PrincipalType.USER.name(), username);
  }

  @PostMapping("/{username}/labels")
  @ApiOperation(value = "Tag user", notes = "login is needed")
  @Auditable(field = AuditField.LABEL, requestClass = "TagPrincipalRequest",
      level = AuditLevel.UPDATE, operationFormat = "Tag the user [%s] with label [%s]")
  public void tagUser(HttpServletRequest request, @PathVariable("username") String username,
      @RequestBody LabelVo labelVo) throws GuardianException {
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
    // Only the name of the posted LabelVo is used; any other fields in the body are ignored here.
    labelManager.tagPrincipal(session, PrincipalVo.user(username), labelVo.getName());
  }

  /**
   * Removes the one label named in the path; the overload below has the same Java name but is
   * mapped to DELETE /{username}/labels without a label segment, and it clears all of the user's
   * labels instead.
   */
  @DeleteMapping("/{username}/labels/{label}")
  @ApiOperation(value = "Untag user", notes = "login is needed")
  @Auditable(field = AuditField.LABEL, requestClass = "UntagPrincipalRequest",
      level = AuditLevel.UPDATE, operationFormat = "Untag the user [%s] from the label [%s]")
  public void untagUser(HttpServletRequest request, @PathVariable("username") String username,
      @PathVariable("label") String label) throws GuardianException {
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
    labelManager.untagPrincipal(session, PrincipalVo.user(username), label);
  }

  @DeleteMapping("/{username}/labels")
  @ApiOperation(value = "Clear all user labels", notes = "login is needed")
  @Auditable(field = AuditField.LABEL, requestClass = "ClearPrincipalLabelsRequest",
      level = AuditLevel.UPDATE, operationFormat = "Clear all the labels of the user [%s]")
  public void untagUser(HttpServletRequest request, @PathVariable("username") String username)
      throws GuardianException {
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
    labelManager.clearPrincipalLabels(session, PrincipalVo.user(username));
  }
}
