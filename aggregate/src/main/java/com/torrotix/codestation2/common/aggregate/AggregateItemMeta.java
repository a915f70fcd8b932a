/*
 * Holds an item's type, sanitized path and optional metadata until it is written to an aggregate.
 * The constructor sanitizes and validates the path and fixes the type and path. Every other field
 * starts as null or zero and is set through the public setters. The getters are package-private,
 * so only code in this package reads the values. User attributes arrive as a JSON object but are
 * kept only as their string form.
 */
package com.torrotix.codestation2.common.aggregate;

import org.codehaus.jettison.json.JSONObject;

/**
 * The type, path and meta data of an item, before it is written to an
 * aggregate.
 */
public class AggregateItemMeta {

    private final int type;
    private final String path;

    /**
     * Zero until a value is set.
     */
    private long lastModified;
    private String hash;
    /**
     * Boxed, so it stays null until a mode is set.
     */
    private Integer unixMode;
    private String unixUser;
    private String unixGroup;
    private String charset;
    private String zosDeployType;
    private String zosDeployAction;
    private String zosContainerType;
    private String userAttributes;

    /**
     * @param typeWithFlags {@link Aggregate#FILE}, {@link Aggregate#DIR} or
     * {@link Aggregate#SYMLINK}, optionally or-ed with {@link Aggregate#META_ONLY_FLAG}.
     * @param path The item path; it is sanitized.
     * @throws IllegalArgumentException If the path is not valid.
     */
    public AggregateItemMeta(int typeWithFlags, String path) {
        // The validity check runs on the sanitized path, but the error message shows the path as
        // given, so callers see their own input.
        String p = Aggregate.sanitizePath(path);
        if (!Aggregate.isPathValid(p)) {
            throw new IllegalArgumentException("invalid path: " + path);
        }
        // The flags stay in the stored type: getType masks META_ONLY_FLAG out, and
        // getTypeWithFlags returns it, which AggregateWriter.write tests to decide whether data is
        // stored.
        this.type = typeWithFlags;
        this.path = p;
    }

    /**
     * @return The type with the flags masked out.
     */
    public int getType() {
        // Clears only the meta-only bit, so a type or-ed with META_ONLY_FLAG comes back as the
        // bare type.
        return type & ~Aggregate.META_ONLY_FLAG;
    }

    int getTypeWithFlags() {
        return type;
    }

    String getPath() {
        return path;
    }

    long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    Integer getUnixMode() {
        return unixMode;
    }

    public void setUnixMode(Integer unixMode) {
        this.unixMode = unixMode;
    }

    String getUnixUser() {
        return unixUser;
    }

    public void setUnixUser(String unixUser) {
        this.unixUser = unixUser;
    }

    String getUnixGroup() {
        return unixGroup;
    }

    public void setUnixGroup(String unixGroup) {
        this.unixGroup = unixGroup;
    }

    String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    String getZosDeployType() {
        return zosDeployType;
    }

    public void setZosDeployType(String zosDeployType) {
        this.zosDeployType = zosDeployType;
    }

    String getZosDeployAction() {
        return zosDeployAction;
    }

    public void setZosDeployAction(String zosDeployAction) {
        this.zosDeployAction = zosDeployAction;
    }

    String getZosContainerType() {
        return zosContainerType;
    }

    public void setZosContainerType(String zosContainerType) {
        this.zosContainerType = zosContainerType;
    }

    /**
     * A null object clears the attributes; otherwise its string form is stored, so later changes
     * to the object do not reach this meta.
     */
    public void setUserAttributes(JSONObject ua) {
        setUserAttributes0(ua == null ? null : ua.toString());
    }

    String getUserAttributes0() {
        return userAttributes;
    }

    void setUserAttributes0(String ua) {
        this.userAttributes = ua;
    }
}
