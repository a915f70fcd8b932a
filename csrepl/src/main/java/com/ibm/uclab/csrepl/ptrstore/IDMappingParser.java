/*
 * Parses an ID mapping line into two UUIDs, a set of geographic tags and further named properties.
 * The constructor splits the text at unescaped semicolons. It reads the artifact set and blob IDs
 * from the first part, around its first '='. It then treats each remaining part as name:value,
 * passing 'geo' values to GeoTagListParser and unescaping the others. The static split, escape and
 * unescape helpers are shared with GeoTagListParser; split keeps escapes so that each part can be
 * unescaped on its own.
 */
package com.ibm.uclab.csrepl.ptrstore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Parser of the ID mapping text written by {@link IDMapping#toString()}.
 * 
 * <p>Format: {@code ARTIFACT_SET_ID=BLOB_ID(;NAME:VALUE)*}. The property named {@code geo}
 * holds the geographic tags as a list parsed by {@link GeoTagListParser}. In values,
 * {@code \\}, {@code \;} and {@code \,} stand for the character itself, and a backslash,
 * {@code u} and four hex digits for any character (used for control characters and leading
 * or trailing spaces).</p>
 */
class IDMappingParser {
    
    private final UUID artifactSetId;
    
    private final UUID blobId;
    
    /**
     * Tags from every geo property, in first-seen order, with no duplicates.
     */
    private final Set<String> geoTags = new LinkedHashSet<String>();
    
    /**
     * Properties other than geo, in input order, with their values already unescaped.
     */
    private final Map<String, String> extraProperties = new LinkedHashMap<String, String>();
    
    /**
     * Parses a mapping.
     * @throws IllegalArgumentException if {@code mapping} is malformed
     */
    IDMappingParser(String mapping) {
        try {
            // split always returns at least one part, since it adds the tail even for text without
            // a ';', so get(0) cannot fail.
            List<String> parts = split(mapping, ';');
            String ids = parts.get(0);
            // Only the first '=' divides the two IDs; any later '=' is left in the blob ID text
            // handed to parseUUID.
            int eq = ids.indexOf('=');
            if (eq < 0) {
                throw new ParseException("Missing '='");
            }
            
            this.artifactSetId = parseUUID(ids.substring(0, eq));
            this.blobId = parseUUID(ids.substring(eq + 1));
            for (String p : parts.subList(1, parts.size())) {
                int colon = p.indexOf(':');
                String name = (colon < 0) ? p : p.substring(0, colon);
                // A part without ':' is rejected, and so is a name that is empty, starts with a
                // digit, '-' or '.', or contains other characters; 'geo:x' passes, '1x:a' fails.
                if (colon < 0 || !isName(name)) {
                    throw new ParseException("Invalid property: " + p);
                }
                
                // The value is everything after the first colon, so further colons stay in it:
                // 'k:a:b' gives the value 'a:b'.
                String value = p.substring(colon + 1);
                // Several geo parts merge into one tag set, while a repeated other name keeps only
                // its last value. Geo values are not unescaped whole here, because
                // GeoTagListParser first splits at unescaped commas.
                if ("geo".equals(name)) {
                    this.geoTags.addAll(new GeoTagListParser(value).getGeoTags());
                }
                else {
                    this.extraProperties.put(name, unescape(value));
                }
            }
        }
        catch (ParseException e) {
            // ParseException is checked, so it is wrapped with the whole input in the message and
            // kept as the cause.
            throw new IllegalArgumentException("Invalid ID mapping: " + mapping, e);
        }
    }
    
    UUID getArtifactSetId() {
        return this.artifactSetId;
    }
    
    UUID getBlobId() {
        return this.blobId;
    }
    
    Set<String> getGeoTags() {
        return this.geoTags;
    }
    
    Map<String, String> getExtraProperties() {
        return this.extraProperties;
    }
    
    static String escapePropVal(String value) {
        return escape(value, ";");
    }
    
    static boolean isNameStartChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
    }
    
    static boolean isNameChar(char c) {
        return isNameStartChar(c) || (c >= '0' && c <= '9') || c == '-' || c == '.';
    }
    
    static boolean isValueChar(char c) {
        return c >= ' ' && c != '\u007f';
    }
    
    /* escapes '\', the special characters, edge spaces and non value characters */
    static String escape(String s, String special) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            // Backslash and the caller's special characters get a backslash in front. unescape
            // accepts only backslash, ';' and ',' after a backslash, so output round-trips only
            // when special holds nothing else.
            if (c == '\\' || special.indexOf(c) >= 0) {
                sb.append('\\').append(c);
            }
            else if (!isValueChar(c) || (c == ' ' && (i == 0 || i == s.length() - 1))) {
                sb.append(String.format("\\u%04x", (int)c));
            }
            else {
                sb.append(c);
            }
        }
        
        return sb.toString();
    }
    
    static String unescape(String s) throws ParseException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            
            // A backslash at the very end reads as char 0, which matches no escape and so is
            // rejected.
            c = (++i < s.length()) ? s.charAt(i) : 0;
            if (c == '\\' || c == ';' || c == ',') {
                sb.append(c);
            }
            else if (c == 'u' && i + 4 < s.length()) {
                int v = 0;
                for (int j = i + 1; j <= i + 4; ++j) {
                    // Character.digit accepts upper- and lower-case hex, so input need not use the
                    // lowercase that escape writes.
                    int d = Character.digit(s.charAt(j), 16);
                    if (d < 0) {
                        throw new ParseException("Invalid escape: " + s);
                    }
                    
                    v = v * 16 + d;
                }
                
                sb.append((char)v);
                i += 4;
            }
            else {
                throw new ParseException("Invalid escape: " + s);
            }
        }
        
        return sb.toString();
    }
    
    /* splits at each unescaped separator; the parts keep their escapes */
    static List<String> split(String s, char sep) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            // A backslash skips the next character, so an escaped separator does not split: a\;b;c
            // gives the parts a\;b and c.
            if (c == '\\') {
                ++i;
            }
            else if (c == sep) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        
        // The tail is always added, so empty input gives one empty part and a trailing separator
        // gives an empty last part.
        parts.add(s.substring(start));
        return parts;
    }
    
    private static boolean isName(String name) {
        if (name.length() == 0 || !isNameStartChar(name.charAt(0))) {
            return false;
        }
        
        for (int i = 1; i < name.length(); ++i) {
            if (!isNameChar(name.charAt(i))) {
                return false;
            }
        }
        
        return true;
    }
    
    private static UUID parseUUID(String s) throws ParseException {
        try {
            // UUID.fromString reports bad text with IllegalArgumentException, which is turned into
            // a ParseException so the constructor's catch handles it.
            return UUID.fromString(s);
        }
        catch (IllegalArgumentException e) {
            throw new ParseException("Invalid UUID: " + s);
        }
    }
}
