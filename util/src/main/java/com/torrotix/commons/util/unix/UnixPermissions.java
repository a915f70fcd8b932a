/*
 * Holds a file's owner name, group name and permission bits as an immutable value; the mode is
 * stored as given, with no range check.
 */
package com.torrotix.commons.util.unix;

/**
 * Owner, group and mode bits of a file.
 */
public class UnixPermissions {
    
    private final String user;
    private final String group;
    private final int mode;
    
    public UnixPermissions(String user, String group, int mode) {
        this.user = user;
        this.group = group;
        this.mode = mode;
    }
    
    public String getUser() {
        return user;
    }
    
    public String getGroup() {
        return group;
    }
    
    public int getMode() {
        return mode;
    }
}
