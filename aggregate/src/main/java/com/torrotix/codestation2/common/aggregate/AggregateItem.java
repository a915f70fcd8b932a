/*
 * Holds one stored entry: its type code with flags, its relative path, the data file holding its
 * bytes with offset and length, and optional metadata such as timestamp, hash, Unix ownership and
 * mode, charset and user attributes. Metadata moves to and from AggregateItemMeta through the
 * public constructor, getMeta and updateFromMeta. Identity and ordering depend only on the
 * location fields: equals and hashCode use type, path, data file, offset and length, while
 * compareTo sorts by data file then offset. Instances use default Java serialization, and
 * readResolve replaces any deserialized item whose path fails Aggregate.isPathValid with a copy
 * carrying a repaired path.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Meta data about a file, directory, or symlink stored in an aggregate,
 * together with the location of its data.
 */
public class AggregateItem implements Comparable<AggregateItem>, Serializable {
    /**
     * Fixed at 1; changing it makes streams written with this value fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Instances are serialized into the file table, so the package and
     * class name must not change.
     */
    static {
        // The expected name is assembled from pieces and compared with the runtime class name; a
        // mismatch throws Error during class initialization, so the class cannot load at all.
        StringBuilder b = new StringBuilder();
        b.append("com.");
        b.append("torrotix.");
        b.append("codestation2.");
        b.append("common.");
        b.append("aggregate.");
        b.append("AggregateItem");
        String expected = b.toString();
        String name = AggregateItem.class.getName();
        if (!name.equals(expected)) {
            throw new Error("Serialized class name changed: name=" + name + ", expected=" + expected);
        }
    }

    /**
     * Type code OR'd with flag bits, e.g. FILE with META_ONLY_FLAG is 0x80000001; getType and
     * isMetaOnly split it back apart.
     */
    private final int type;
    private final String path;
    /**
     * Not final because setDataFileName can change it; volatile makes a new name visible to other
     * threads without locking.
     */
    private volatile String dataFileName;
    private final long offset;
    private final long length;

    /**
     * Metadata is mutable and takes no part in equals, hashCode or compareTo; a zero lastModified
     * and null elsewhere are shown as undefined by toLongString.
     */
    private long lastModified;
    private String hash;
    private Integer unixMode;
    private String unixUser;
    private String unixGroup;
    private String charset;
    private String zosDeployType;
    private String zosDeployAction;
    private String zosContainerType;
    /**
     * Kept as JSON text; getUserAttributes parses a new JSONObject on each call, so edits to a
     * returned object do not change this item.
     */
    private String userAttributes;

    /**
     * The assert runs only with assertions enabled; the type keeps its flags, and all metadata is
     * copied from meta.
     */
    public AggregateItem(AggregateItemMeta meta, String dataFileName, long offset, long length) {
        assert Aggregate.isPathValid(meta.getPath());
        this.type = meta.getTypeWithFlags();
        this.path = meta.getPath();
        this.dataFileName = dataFileName;
        this.offset = offset;
        this.length = length;

        updateFromMeta(meta);
    }

    /**
     * Leaves every metadata field at 0 or null; readResolve fills them in afterwards.
     */
    AggregateItem(int typeWithFlags, String path, String dataFileName, long offset, long length) {
        assert Aggregate.isPathValid(path);
        this.type = typeWithFlags;
        this.path = path;
        this.dataFileName = dataFileName;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Get the type. If this type is FILE, this item might be
     * a meta-only item. You must check isMetaOnly if type is
     * FILE.
     *
     * @return The type with the flags masked out.
     */
    public int getType() {
        // Example: 0x80000001 & ~0x80000000 gives 0x01, which is FILE.
        return type & ~Aggregate.META_ONLY_FLAG;
    }

    public int getTypeWithFlags() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public long getOffset() {
        return offset;
    }

    public long getLength() {
        return length;
    }

    /**
     * @return True, if the item has no accompanying data.
     */
    public boolean isMetaOnly() {
        // META_ONLY_FLAG is the sign bit, so flagged types are negative ints; the test must be !=
        // 0, not > 0.
        return (type & Aggregate.META_ONLY_FLAG) != 0;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public Integer getUnixMode() {
        return unixMode;
    }

    public void setUnixMode(Integer unixMode) {
        this.unixMode = unixMode;
    }

    public String getUnixUser() {
        return unixUser;
    }

    public void setUnixUser(String unixUser) {
        this.unixUser = unixUser;
    }

    public String getUnixGroup() {
        return unixGroup;
    }

    public void setUnixGroup(String unixGroup) {
        this.unixGroup = unixGroup;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getZosDeployType() {
        return zosDeployType;
    }

    public void setZosDeployType(String zosDeployType) {
        this.zosDeployType = zosDeployType;
    }

    public String getZosDeployAction() {
        return zosDeployAction;
    }

    public void setZosDeployAction(String zosDeployAction) {
        this.zosDeployAction = zosDeployAction;
    }

    public String getZosContainerType() {
        return zosContainerType;
    }

    public void setZosContainerType(String zosContainerType) {
        this.zosContainerType = zosContainerType;
    }

    /**
     * Malformed stored text surfaces here as a RuntimeException wrapping the JSONException.
     */
    public JSONObject getUserAttributes() {
        String ua = getUserAttributes0();
        if (ua == null) {
            return null;
        }
        try {
            return new JSONObject(ua);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void setUserAttributes(JSONObject ua) {
        if (ua == null) {
            setUserAttributes0(null);
        }
        else {
            // Stored as the object's serialized text, so later changes to ua do not reach this
            // item.
            setUserAttributes0(ua.toString());
        }
    }

    /**
     * Make a meta struct that has the meta data in this file item.
     *
     * @return The meta object. The meta object has a type, path, and
     * meta fields that are the same as this file item.
     */
    public AggregateItemMeta getMeta() {
        // Passes the type with flags, so a meta-only item yields meta-only meta; the data file
        // name, offset and length are not carried over.
        AggregateItemMeta meta = new AggregateItemMeta(type, path);
        meta.setLastModified(this.lastModified);
        meta.setHash(this.hash);
        meta.setUnixMode(this.unixMode);
        meta.setUnixUser(this.unixUser);
        meta.setUnixGroup(this.unixGroup);
        meta.setCharset(this.charset);
        meta.setZosDeployType(this.zosDeployType);
        meta.setZosDeployAction(this.zosDeployAction);
        meta.setZosContainerType(this.zosContainerType);
        meta.setUserAttributes0(this.userAttributes);
        return meta;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AggregateItem) {
            AggregateItem r = (AggregateItem)obj;
            // Two items at the same location with different hashes or timestamps compare equal;
            // dataFileName must be non-null or this throws NullPointerException.
            return type == r.type &&
                path.equals(r.path) &&
                dataFileName.equals(r.dataFileName) &&
                offset == r.offset &&
                length == r.length;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals; each long is folded by XOR of its high and low 32
        // bits.
        int hash = 13;
        hash = 31 * hash + type;
        hash = 31 * hash + path.hashCode();
        hash = 31 * hash + dataFileName.hashCode();
        hash = 31 * hash + (int)(offset ^ (offset >>> 32));
        hash = 31 * hash + (int)(length ^ (length >>> 32));
        return hash;
    }

    @Override
    public String toString() {
        // Passing the flagged type makes meta-only items show " [meta-only]".
        return String.format("FileItem{type=%s, path=%s, dataFileName=%s, offset=%d, length=%d}",
                             Aggregate.typeToString(this.type),
                             this.path, this.dataFileName,
                             this.offset, this.length);
    }

    public String toLongString() {
        String hash = "<undefined>";
        if (this.hash != null) {
            hash = this.hash;
        }
        String lastModified = "<undefined>";
        if (this.lastModified != 0) {
            lastModified = String.valueOf(this.lastModified);
        }
        String unixMode = "<undefined>";
        if (this.unixMode != null) {
            // Printed as four octal digits, e.g. a mode of 420 shows as 0644.
            unixMode = String.format("%04o", this.unixMode);
        }
        String unixUser = "<undefined>";
        if (this.unixUser != null) {
            unixUser = this.unixUser;
        }
        String unixGroup = "<undefined>";
        if (this.unixGroup != null) {
            unixGroup = this.unixGroup;
        }
        String charset = "<undefined>";
        if (this.charset != null) {
            charset = this.charset;
        }
        String zosDeployType = "<undefined>";
        if (this.zosDeployType != null) {
            zosDeployType = this.zosDeployType;
        }
        String zosDeployAction = "<undefined>";
        if (this.zosDeployAction != null) {
            zosDeployAction = this.zosDeployAction;
        }
        String zosContainerType = "<undefined>";
        if (this.zosContainerType != null) {
            zosContainerType = this.zosContainerType;
        }
        String userAttributes = "<undefined>";
        if (this.userAttributes != null) {
            userAttributes = this.userAttributes;
        }
        return String.format("FileItem{%n" +
                             "  type=%s%n" +
                             "  path=%s%n" +
                             "  dataFileName=%s%n" +
                             "  offset=%d%n" +
                             "  length=%d%n" +
                             "  lastModified=%s%n" +
                             "  hash=%s%n" +
                             "  unixMode=%s%n" +
                             "  unixUser=%s%n" +
                             "  unixGroup=%s%n" +
                             "  charset=%s%n" +
                             "  zosDeployType=%s%n" +
                             "  zosDeployAction=%s%n" +
                             "  zosContainerType=%s%n" +
                             "  userAttributes=%s%n" +
                             "}",
                             Aggregate.typeToString(this.type),
                             this.path, this.dataFileName,
                             this.offset, this.length,
                             lastModified,
                             hash,
                             unixMode,
                             unixUser,
                             unixGroup,
                             charset,
                             zosDeployType,
                             zosDeployAction,
                             zosContainerType,
                             userAttributes);
    }

    /**
     * Compare a file item to another. The primary sort key is the dataFileName
     * and the secondary sort key is offset.
     *
     * @param o The file item to compare to.
     */
    @Override
    public int compareTo(AggregateItem o) {
        // Results are normalized to -1, 0 or 1; items sort in storage order within each data file,
        // and two items at the same data file and offset compare 0 even if their paths differ.
        int cmp = this.dataFileName.compareTo(o.dataFileName);
        if (cmp < 0) {
            return -1;
        }
        else if (cmp > 0) {
            return 1;
        }
        if (this.offset < o.offset) {
            return -1;
        }
        if (this.offset > o.offset) {
            return 1;
        }
        return 0;
    }

    /**
     * Convert an entry's path to a file. This is done by adding the path
     * to the given directory and converting the slash chars in the entry path
     * to the current file separator char.
     *
     * @param base The directory to add this entry to.
     * @return The combined dir/path file.
     */
    public File toFile(File base) {
        String rel = this.path;
        // Sanitized paths have no leading slash, so this only affects paths that were not
        // validated; without it the path would still resolve under base in java.io.File.
        rel = rel.replaceFirst("^/+", "");
        // Example: path a/b/c with base x becomes x\a\b\c on Windows and x/a/b/c elsewhere.
        rel = rel.replace('/', File.separatorChar);
        return new File(base, rel);
    }

    public String getDataFileName() {
        return dataFileName;
    }

    /**
     * Changing the name changes equals and hashCode, so an item must not be renamed while it sits
     * in a hash-based collection.
     */
    void setDataFileName(String dataFileName) {
        this.dataFileName = dataFileName;
    }

    String getUserAttributes0() {
        return userAttributes;
    }

    void setUserAttributes0(String ua) {
        this.userAttributes = ua;
    }

    /**
     * Overwrites every metadata field, including with nulls from meta; type, path and location
     * stay as they are.
     */
    void updateFromMeta(AggregateItemMeta meta) {
        this.lastModified = meta.getLastModified();
        this.hash = meta.getHash();
        this.unixMode = meta.getUnixMode();
        this.unixUser = meta.getUnixUser();
        this.unixGroup = meta.getUnixGroup();
        this.charset = meta.getCharset();
        this.zosDeployType = meta.getZosDeployType();
        this.zosDeployAction = meta.getZosDeployAction();
        this.zosContainerType = meta.getZosContainerType();
        this.userAttributes = meta.getUserAttributes0();
    }

    /**
     * Writes all non-transient fields with the default mechanism.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    /**
     * Reads all fields with the default mechanism; path repair happens afterwards in readResolve.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }

    /**
     * A valid path returns this unchanged. Example of repair: /a//b/ fails validation for its
     * leading slash; unsafeSanitize collapses slashes to /a/b/, strips the ends to a/b, and the
     * next pass accepts it.
     */
    private Object readResolve() throws ObjectStreamException {
        if (Aggregate.isPathValid(path)) {
            return this;
        }
        // User attributes are re-parsed and re-serialized only on this repair path; text that does
        // not parse becomes null.
        String ua = null;
        try {
            if (userAttributes != null) {
                ua = new JSONObject(userAttributes).toString();
            }
        }
        catch (JSONException e) {
            // Unparseable user attributes are dropped.
        }
        // Falls back to a name of the form file- plus a random UUID when the path is null or
        // cannot be made valid, so the result always passes the assert in the constructor.
        String p = Aggregate.unsafeSanitize(path);
        // A new instance is needed because path is final; every metadata field is copied across
        // except the reparsed user attributes.
        AggregateItem r = new AggregateItem(type, p, dataFileName, offset, length);
        r.lastModified = this.lastModified;
        r.hash = this.hash;
        r.unixMode = this.unixMode;
        r.unixUser = this.unixUser;
        r.unixGroup = this.unixGroup;
        r.charset = this.charset;
        r.zosDeployType = this.zosDeployType;
        r.zosDeployAction = this.zosDeployAction;
        r.zosContainerType = this.zosContainerType;
        r.userAttributes = ua;
        return r;
    }

}
