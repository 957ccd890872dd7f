/*
 * Plain holder for a group member's remark name and contacts ID, read and written through
 * unchecked getters and setters.
 */
package com.calvotor.model;

public class GroupMemberModel {
    private String remarkName;
    private String contactsId;

    public String getRemarkName() {
        return remarkName;
    }

    public String getContactsId() {
        return contactsId;
    }

    public void setRemarkName(String remarkName) {
        this.remarkName = remarkName;
    }

    public void setContactsId(String contactsId) {
        this.contactsId = contactsId;
    }
}
