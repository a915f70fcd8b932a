package com.ibm.uclab.csrepl.codestation;

import com.torrotix.codestation2.common.aggregate.Aggregate;
import com.torrotix.codestation2.common.aggregate.AggregateItem;
import com.torrotix.codestation2.common.aggregate.AggregateItemMeta;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Metadata for a file in an {@link Aggregate}.
 * 
 */
public class FileMetadata {
    /** The JSON format key. */
    public static final String JSON_TYPE_KEY = "type";
    /** The JSON format key. */
    public static final String JSON_PATH_KEY = "path";
    /** The JSON format key. */
    public static final String JSON_LENGTH_KEY = "length";
    /** The JSON format key. */
    public static final String JSON_HASH_KEY = "hash";
    /** The JSON format key. */
    public static final String JSON_LAST_MODIFIED_KEY = "lastModified";
    /** The JSON format key. */
    public static final String JSON_UNIX_USER_KEY = "unixUser";
    /** The JSON format key. */
    public static final String JSON_UNIX_GROUP_KEY = "unixGroup";
    /** The JSON format key. */
    public static final String JSON_UNIX_MODE_KEY = "unixMode";
    /** The JSON format key. */
    public static final String JSON_CHARSET_KEY = "charset";
    /**
     * The JSON format key.
     */
    public static final String JSON_ZOS_DEPLOY_TYPE_KEY = "zosDeployType";
    /**
     * The JSON format key.
     */
    public static final String JSON_ZOS_DEPLOY_ACTION_KEY = "zosDeployAction";

    /**
     * The JSON format key.
     */
    public static final String JSON_ZOS_CONTAINER_TYPE_KEY = "zosContainerType";

    /** The JSON format key. */
    public static final String JSON_USER_ATTRIBUTES_KEY = "userAttributes";
    /** The JSON format key. */
    public static final String JSON_META_ONLY_KEY = "metaOnly";
    
    /** All JSON format keys. */
    private static final Set<String> allKeys;
    static {
        // toJSON() with no argument emits exactly these keys. A new JSON property needs its key
        // added here as well as handling in fromJSON and toJSON.
        Set<String> set = new HashSet<String>();
        set.add(JSON_TYPE_KEY);
        set.add(JSON_PATH_KEY);
        set.add(JSON_LENGTH_KEY);
        set.add(JSON_HASH_KEY);
        set.add(JSON_LAST_MODIFIED_KEY);
        set.add(JSON_UNIX_USER_KEY);
        set.add(JSON_UNIX_GROUP_KEY);
        set.add(JSON_UNIX_MODE_KEY);
        set.add(JSON_CHARSET_KEY);
        set.add(JSON_ZOS_DEPLOY_TYPE_KEY);
        set.add(JSON_ZOS_DEPLOY_ACTION_KEY);
        set.add(JSON_ZOS_CONTAINER_TYPE_KEY);
        set.add(JSON_USER_ATTRIBUTES_KEY);
        set.add(JSON_META_ONLY_KEY);
        allKeys = Collections.unmodifiableSet(set);
    }
    
    /** The number of digits in a SHA-256 hash. */
    private static final int SHA_256_DIGIT_COUNT = 64;
    

    /**
     * The item type.
     */
    public enum Type {
        /** A directory. */
        DIRECTORY() {
            // Each constant maps to its aggregate type code. fromAggregateItemType is the reverse
            // and must stay in step with these.
            int toAggregateItemType() {
                return Aggregate.DIR;
            }
        },
        /** A file. */
        FILE() {
            int toAggregateItemType() {
                return Aggregate.FILE;
            }
        },
        /** A symbolic link. */
        SYMLINK() {
            int toAggregateItemType() {
                return Aggregate.SYMLINK;
            }
        };

        
        abstract int toAggregateItemType();
        
        /**
         * Any code other than the three types throws, so a new aggregate type also needs a
         * constant here.
         */
        static Type fromAggregateItemType(int t) {
            switch (t) {
                case Aggregate.DIR:
                    return DIRECTORY;
                    
                case Aggregate.FILE:
                    return FILE;
                    
                case Aggregate.SYMLINK:
                    return SYMLINK;
                    
                default:
                    throw new RuntimeException("Missing case: " + t);
            }
        }
    }
    

    /**
     * Sanitizes a path.
     * 
     * @return The sanitized path.
     */
    public static String sanitizePath(String path) {
        // Delegates so that paths here follow exactly the aggregate's rules.
        return Aggregate.sanitizePath(path);
    }

    /**
     * Checks whether a path is valid.
     */
    public static boolean isPathValid(String path) {
        return Aggregate.isPathValid(path);
    }
    
    /**
     * Checks whether a hash is a valid SHA-256 hash.
     * 
     * @return <code>true</code> if valid; <code>false</code> otherwise.
     */
    public static boolean isValidHash(String hash) {
        // Accepts exactly 64 hex digits in either case. For example, 64 'a' characters are valid,
        // but 63 of them, or any 'g', are not.
        if (hash == null) {
            return false;
        }
        if (hash.length() != SHA_256_DIGIT_COUNT) {
            return false;
        }
        
        return isHash(hash);
    }
    
    /**
     * Creates an instance from a JSON format file object.
     * 
     * @exception JSONException
     *            if <code>obj</code> is incomplete or has invalid JSON
     *            properties.
     */
    public static FileMetadata fromJSON(JSONObject obj) throws JSONException {
        // type, path and length are required. getString and getLong throw JSONException when a key
        // is missing.
        String t = obj.getString(JSON_TYPE_KEY);
        Type type;
        try {
            // valueOf is case sensitive, so only "DIRECTORY", "FILE" and "SYMLINK" parse.
            type = Type.valueOf(t);
        }
        catch (IllegalArgumentException e) {
            throw new JSONException("Parse error: invalid type: " + t);
        }

        String path = obj.getString(JSON_PATH_KEY);
        
        long length = obj.getLong(JSON_LENGTH_KEY);
        
        String hash = obj.optString(JSON_HASH_KEY, null);
        
        // A missing lastModified reads as 0, meaning unknown.
        long lastModified = obj.optLong(JSON_LAST_MODIFIED_KEY, 0);
        
        String unixUser = obj.optString(JSON_UNIX_USER_KEY, null);
        String unixGroup = obj.optString(JSON_UNIX_GROUP_KEY, null);

        Integer unixMode = null;
        String um = obj.optString(JSON_UNIX_MODE_KEY, null);
        if (um != null) {
            try {
                // The mode is an octal string, as toJSON writes it. For example, "0755" parses to
                // 493.
                unixMode = Integer.parseInt(um, 8);
            }
            catch (NumberFormatException e) {
                throw (JSONException) new JSONException("Parse error: invalid mode: "
                    + e.getMessage()).initCause(e);
            }
        }
        
        String charset = obj.optString(JSON_CHARSET_KEY, null);
        String zosDeployType = obj.optString(JSON_ZOS_DEPLOY_TYPE_KEY, null);
        String zosDeployAction = obj.optString(JSON_ZOS_DEPLOY_ACTION_KEY, null);
        String zosContainerType = obj.optString(JSON_ZOS_CONTAINER_TYPE_KEY, null);

        // userAttributes may be absent, but when present it must be a JSON object.
        Object ua = obj.opt(JSON_USER_ATTRIBUTES_KEY);
        if (ua != null) {
            if (!(ua instanceof JSONObject)) {
                throw new JSONException("Parse error: invalid "
                    + JSON_USER_ATTRIBUTES_KEY + ": " + ua);
            }
        }
        // A null value stays null through this cast, meaning no attributes.
        JSONObject userAttributes = (JSONObject) ua;
        
        // A missing metaOnly reads as false.
        boolean metaOnly = obj.optBoolean(JSON_META_ONLY_KEY, false);
        
        try {
            // The constructor and setHash throw IllegalArgumentException for a bad length, path or
            // hash. These are turned into JSONException so callers see one parse error type.
            FileMetadata m = new FileMetadata(type, path, length);
            m.setHash(hash);
            m.setLastModified(lastModified);
            m.setUnixUser(unixUser);
            m.setUnixGroup(unixGroup);
            m.setUnixMode(unixMode);
            m.setCharset(charset);
            m.setZosDeployType(zosDeployType);
            m.setZosDeployAction(zosDeployAction);
            m.setZosContainerType(zosContainerType);
            m.setUserAttributes(userAttributes);
            m.setMetaOnly(metaOnly);
            return m;
        }
        catch (IllegalArgumentException e) {
            throw (JSONException) new JSONException("Parse error: " + e.getMessage()).initCause(e);
        }
    }


    /**
     * Gets the set of all metadata JSON keys.
     * 
     * @return The set of JSON keys, as {@link String}s. The set is
     *         unmodifiable.
     */
    public static Set<String> getAllJSONKeys() {
        return allKeys;
    }

    
    private static boolean isHash(String hash) {
        for (int i = 0; i < hash.length(); i++) {
            if (!isHex(hash.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isHex(char c) {
        // Both cases are accepted. Hashes taken from aggregate items are lowercased before this
        // check.
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }
    


    /** Item type. */
    private final Type type;
    /** Path. */
    private final String path;
    /** File length. */
    private final long length;
    /** File hash. */
    private String hash;
    /** Last modification time. */
    private long lastModified;
    /** Unix user. */
    private String unixUser;
    /** Unix group. */
    private String unixGroup;
    /** Unix access mode. */
    private Integer unixMode;
    /** Character encoding. */
    private String charset;
    
    /**
     * The z/OS deploy type for this resource.
     */
    private String zosDeployType;
    
    /**
     * The z/OS deploy action for this resource.
     */
    private String zosDeployAction;

    /**
     * The z/OS container type for this resource.
     */
    private String zosContainerType;

    /**
     * User attributes. <code>null</code> is for no attributes. The object is
     * mutable.
     */
    private JSONObject userAttributes;
    
    /** <code>true</code> if meta only.  */
    private boolean metaOnly;

    
    /**
     * Creates an instance with unknown hash and attributes.
     * @param type The type for the file. <code>null</code> is not allowed.
     * @param path The path for the file. <code>null</code> is not allowed.
     * <code>path</code> is sanitized.
     * @param length The file length. Negative is illegal.
     * @exception IllegalArgumentException if <code>length</code> or
     * <code>path</code> is illegal.
     */
    public FileMetadata(Type type, String path, long length) {
        if (type == null) {
            throw new NullPointerException("type");
        }
        if (path == null) {
            throw new NullPointerException("path");
        }
        // Zero is allowed, e.g. for directories.
        if (length < 0) {
            throw new IllegalArgumentException("Invalid length: " + length);
        }

        // The path is sanitized before it is validated, so the stored path is always the sanitized
        // form.
        path = sanitizePath(path);
        if (!isPathValid(path)) {
            throw new IllegalArgumentException("Invalid path: " + path);
        }

        this.type = type;
        this.path = path;
        this.length = length;
    }
    

    /**
     * Creates by copying from an aggregate item.
     */
    public FileMetadata(AggregateItem item) {
        // Path and length are taken as the item stores them, without sanitizing or checks. Only
        // the hash is converted, from the aggregate's "SHA-256{hex}" form to bare hex.
        this.type = Type.fromAggregateItemType(item.getType());
        this.path = item.getPath();
        this.length = item.getLength();
        this.hash = convertHashFromAggregateItem(item.getHash());
        this.lastModified = item.getLastModified();
        this.unixUser = item.getUnixUser();
        this.unixGroup = item.getUnixGroup();
        this.unixMode = item.getUnixMode();
        this.charset = item.getCharset();
        this.zosDeployType = item.getZosDeployType();
        this.zosDeployAction = item.getZosDeployAction();
        this.zosContainerType = item.getZosContainerType();
        this.userAttributes = item.getUserAttributes();
        this.metaOnly = item.isMetaOnly();
    }


    /**
     * Gets the item type.
     * 
     * @return The item type, never <code>null</code>.
     */
    public Type getType() {
        return type;
    }

    /**
     * Gets the path.
     * 
     * @return The path, never <code>null</code>.
     */
    public String getPath() {
        return path;
    }

    /**
     * Gets the length.
     * 
     * @return The file length.
     */
    public long getLength() {
        return length;
    }

    /**
     * Gets the hash.
     * 
     * @return The hash, or <code>null</code> if unknown.
     */
    public String getHash() {
        return hash;
    }

    /**
     * Sets the hash.
     * 
     * @param hash The hash, or <code>null</code> to set to unknown.
     * @exception IllegalArgumentException if the hash is not valid.
     */
    public void setHash(String hash) {
        // null clears the hash. Any other value must pass isValidHash and is stored in the case
        // given.
        if (hash != null && !isValidHash(hash)) {
            throw new IllegalArgumentException("Invalid SHA-256 hash: " + hash);
        }

        this.hash = hash;
    }


    /**
     * Gets the last modification time.
     * 
     * @return The last modification time, or 0 if unknown.
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Sets the last modification time.
     * 
     * @param lastModified The last modification time, or 0 to set to unknown.
     */
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }


    /**
     * Gets the Unix user for the file.
     * 
     * @return The Unix user, or <code>null</code> if not set.
     */
    public String getUnixUser() {
        return unixUser;
    }

    /**
     * Sets the Unix user for the file.
     * 
     * @param unixUser The Unix user, or <code>null</code> if not set.
     */
    public void setUnixUser(String unixUser) {
        this.unixUser = unixUser;
    }

    /**
     * Gets the Unix group for the file.
     * 
     * @return The Unix group, or <code>null</code> if not set.
     */
    public String getUnixGroup() {
        return unixGroup;
    }

    /**
     * Sets the Unix group for the file.
     * 
     * @param unixGroup The Unix group, or <code>null</code> if not set.
     */
    public void setUnixGroup(String unixGroup) {
        this.unixGroup = unixGroup;
    }

    /**
     * Gets the Unix access mode for the file.
     * 
     * @return The Unix access mode, or <code>null</code> if not set.
     */
    public Integer getUnixMode() {
        return unixMode;
    }

    /**
     * Sets the Unix access mode for the file.
     * 
     * @param unixMode The Unix access mode, or <code>null</code> if not set.
     */
    public void setUnixMode(Integer unixMode) {
        this.unixMode = unixMode;
    }


    /**
     * Gets the character encoding.
     * 
     * @return The encoding, or <code>null</code> if not needed.
     */
    public String getCharset() {
        return charset;
    }

    /**
     * Sets the character encoding.
     * 
     * @param charset The encoding, or <code>null</code> if not needed.
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }
    
    public String getZosDeployType() {
        return zosDeployType;
    }

    public void setZosDeployType(String zosDeployType) {
        this.zosDeployType = zosDeployType;
    }
    
    public JSONObject getUserAttributes() {
        return userAttributes;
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
    
    public void setUserAttributes(JSONObject userAttributes) {
        this.userAttributes = userAttributes;
    }
    
    public boolean isMetaOnly() {
        return metaOnly;
    }
    
    public void setMetaOnly(boolean metaOnly) {
        this.metaOnly = metaOnly;
    }

    /**
     * Generates a JSON representation of this instance.
     * 
     * @return The representation, never <code>null</code>.
     * @see #getAllJSONKeys
     */
    public JSONObject toJSON() {
        // With all keys, type, path, length and metaOnly are always present.
        return toJSON(getAllJSONKeys());
    }

    /**
     * Generates a JSON representation of this instance. Type, path, length
     * and meta-only properties are included whenever their keys are in
     * <code>keys</code>; the other properties are included only if their keys
     * are in <code>keys</code> and their values are not <code>null</code>
     * ("lastModified": not 0).
     * 
     * @param keys The JSON keys for properties to include, from
     *        {@link #getAllJSONKeys}. Unknown keys are ignored.
     * @return The representation, never <code>null</code>.
     */
    public JSONObject toJSON(Set<String> keys) {
        try {
            JSONObject jo = new JSONObject();

            if (keys.contains(JSON_TYPE_KEY)) {
                jo.put(JSON_TYPE_KEY, type.toString());
            }

            if (keys.contains(JSON_PATH_KEY)) {
                jo.put(JSON_PATH_KEY, path);
            }
            if (keys.contains(JSON_LENGTH_KEY)) {
                // The length is written even for directories and meta-only items.
                jo.put(JSON_LENGTH_KEY, length);
            }
            if (keys.contains(JSON_META_ONLY_KEY)) {
                jo.put(JSON_META_ONLY_KEY, metaOnly);
            }

            // From here on, null values, and a lastModified of 0, are left out, so fromJSON reads
            // them back as unknown.
            if (hash != null && keys.contains(JSON_HASH_KEY)) {
                jo.put(JSON_HASH_KEY, hash);
            }
            if (lastModified != 0 && keys.contains(JSON_LAST_MODIFIED_KEY)) {
                jo.put(JSON_LAST_MODIFIED_KEY, lastModified);
            }

            if (unixUser != null && keys.contains(JSON_UNIX_USER_KEY)) {
                jo.put(JSON_UNIX_USER_KEY, unixUser);
            }
            if (unixGroup != null && keys.contains(JSON_UNIX_GROUP_KEY)) {
                jo.put(JSON_UNIX_GROUP_KEY, unixGroup);
            }
            if (unixMode != null && keys.contains(JSON_UNIX_MODE_KEY)) {
                // Octal, padded to at least 4 digits. For example, 493 is written as "0755".
                // fromJSON parses it back with radix 8.
                String mode = String.format("%04o", unixMode);
                jo.put(JSON_UNIX_MODE_KEY, mode);
            }
            if (charset != null && keys.contains(JSON_CHARSET_KEY)) {
                jo.put(JSON_CHARSET_KEY, charset);
            }

            if (zosDeployType != null && keys.contains(JSON_ZOS_DEPLOY_TYPE_KEY)) {
                jo.put(JSON_ZOS_DEPLOY_TYPE_KEY, zosDeployType);
            }
            if (zosDeployAction != null && keys.contains(JSON_ZOS_DEPLOY_ACTION_KEY)) {
                jo.put(JSON_ZOS_DEPLOY_ACTION_KEY, zosDeployAction);
            }
            if (zosContainerType != null && keys.contains(JSON_ZOS_CONTAINER_TYPE_KEY)) {
                jo.put(JSON_ZOS_CONTAINER_TYPE_KEY, zosContainerType);
            }
            
            if (userAttributes != null && keys.contains(JSON_USER_ATTRIBUTES_KEY)) {
                jo.put(JSON_USER_ATTRIBUTES_KEY, userAttributes);
            }

            return jo;
        }
        catch (JSONException e) {
            // Rethrown unchecked so that toJSON declares no checked exception.
            throw new RuntimeException(e);
        }
    }
    

    /**
     * Creates a copy of this metadata. The user attributes object is copied,
     * too.
     */
    public FileMetadata copy() {
        // The copy goes through the constructor, so the path is sanitized and validated again.
        return copy0(this.type, this.path, this.length);
    }

    /**
     * Creates a copy of this metadata except with a different length. The user
     * attributes object is copied, too.
     * 
     * @param length The length, which must be non-negative.
     * @exception IllegalArgumentException if <code>length</code> is illegal.
     */
    public FileMetadata withLength(long length) {
        // A negative length throws IllegalArgumentException from the constructor. All other fields
        // are copied unchanged.
        return copy0(this.type, this.path, length);
    }


    /**
     * Creates an aggregate item metadata.
     * 
     * @param metadataOnly If <code>true</code>, only metadata is needed.
     */
    AggregateItemMeta toAggregateItemMeta(boolean metadataOnly) {
        // The meta-only flag comes from the argument, not from the metaOnly field of this
        // instance.
        int t = this.type.toAggregateItemType();
        if (metadataOnly) {
            // high bit marks a metadata-only item
            t |= Aggregate.META_ONLY_FLAG;
        }

        AggregateItemMeta meta = new AggregateItemMeta(t, path);
        // Aggregate items store hashes as "SHA-256{hex}". For example, a 64-digit hex value h
        // becomes "SHA-256{h}".
        meta.setHash(convertHashFromFileMetadata(hash));
        meta.setLastModified(lastModified);
        meta.setUnixUser(unixUser);
        meta.setUnixGroup(unixGroup);
        meta.setUnixMode(unixMode);
        meta.setCharset(charset);
        meta.setZosDeployType(zosDeployType);
        meta.setZosDeployAction(zosDeployAction);
        meta.setZosContainerType(zosContainerType);
        meta.setUserAttributes(userAttributes);

        return meta;
    }


    private String convertHashFromAggregateItem(String hash) {
        if (hash == null) {
            return null;
        }
        
        // Takes the text between the first '{' and the first '}', which must be exactly 64 hex
        // characters, and lowercases it. Any other form throws, which makes the
        // FileMetadata(AggregateItem) constructor fail.
        int leftBrace = hash.indexOf('{');
        int rightBrace = hash.indexOf('}');
        if (leftBrace == -1 || rightBrace == -1 ||
            rightBrace - leftBrace - 1 != SHA_256_DIGIT_COUNT) {
            throw new RuntimeException("Invalid SHA-256 hash: " + hash);
        }
        
        String h = hash.substring(leftBrace + 1, rightBrace).toLowerCase(Locale.US);
        if (!isHash(h)) {
            throw new RuntimeException("Invalid SHA-256 hash: " + hash);
        }
        
        return h;
    }

    private String convertHashFromFileMetadata(String hash) {
        if (hash == null) {
            return null;
        }
        
        return "SHA-256{" + hash + "}";
    }
    

    /**
     * Every field is copied. The user attributes are deep-copied by reparsing their JSON text, so
     * changing the copy's attributes does not affect this instance.
     */
    private FileMetadata copy0(Type type, String path, long length) {
        FileMetadata c = new FileMetadata(type, path, length);
        c.hash = this.hash;
        c.lastModified = this.lastModified;
        c.unixUser = this.unixUser;
        c.unixGroup = this.unixGroup;
        c.unixMode = this.unixMode;
        c.charset = this.charset;
        c.zosDeployType = this.zosDeployType;
        c.zosDeployAction = this.zosDeployAction;
        c.zosContainerType = this.zosContainerType;
        c.metaOnly = this.metaOnly;
        c.userAttributes = this.userAttributes;
        if (c.userAttributes != null) {
            try {
                c.userAttributes = new JSONObject(c.userAttributes.toString());
            }
            catch (JSONException e) {
                // shouldn't happen
                throw new RuntimeException(e);
            }
        }
        
        return c;
    }
}
