/*
 * Names a group of devices by id, name and code and keeps its members as a String array.
 */
package com.jaltato.huodicar.bean;

public class DeviceGroup {

    private String groupName;
    private String groupId;
    private String groupCode;
    private String[] members;

    /**
     * Arguments run id, name, code, members, unlike the field order. members is stored as given
     * and getMembers hands back that same array, so edits through either reference show in both.
     */
    public DeviceGroup(String groupId, String groupName, String groupCode, String[] members) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.groupCode = groupCode;
        this.members = members;
    }

    public String getGroupName() {
        return groupName;
    }

    public String[] getMembers() {
        return members;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setMembers(String[] members) {
        this.members = members;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }
}
