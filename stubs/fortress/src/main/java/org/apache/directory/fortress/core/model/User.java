/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A user: an entry under ou=People (or ou=System,ou=People for system users) of the directory.
 * Times are the entry's LDAP generalized times.
 */
public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    private String userId;
    private String name;
    private String internalId;
    private char[] password;
    private String ou;
    private String description;
    private final List<String> emails = new ArrayList<>();
    private final List<String> phones = new ArrayList<>();
    private final List<String> mobiles = new ArrayList<>();
    private String gidNumber;
    private String uidNumber;
    private boolean locked;
    private boolean system;
    private final Properties properties = new Properties();
    private String createTime;
    private String modifyTime;

    public User(String userId) {
        this.userId = userId;
    }

    public User(String userId, char[] password) {
        this.userId = userId;
        this.password = password;
    }

    public User(String userId, boolean isSystem) {
        this.userId = userId;
        this.system = isSystem;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name != null ? name : userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInternalId() {
        return internalId;
    }

    public void setInternalId(String internalId) {
        this.internalId = internalId;
    }

    public char[] getPassword() {
        return password;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public String getOu() {
        return ou;
    }

    public void setOu(String ou) {
        this.ou = ou;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getEmails() {
        return emails;
    }

    public void setEmail(String email) {
        emails.add(email);
    }

    public List<String> getPhones() {
        return phones;
    }

    public void setPhone(String phone) {
        phones.add(phone);
    }

    public List<String> getMobiles() {
        return mobiles;
    }

    public void setMobile(String mobile) {
        mobiles.add(mobile);
    }

    public String getGidNumber() {
        return gidNumber;
    }

    public void setGidNumber(String gidNumber) {
        this.gidNumber = gidNumber;
    }

    public String getUidNumber() {
        return uidNumber;
    }

    public void setUidNumber(String uidNumber) {
        this.uidNumber = uidNumber;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(Boolean system) {
        this.system = system != null && system;
    }

    public void addProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public Properties getProperties() {
        return properties;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    @Override
    public String toString() {
        return "User{" + userId + (system ? ", system" : "") + "}";
    }
}
