/*
 * Compiles include and exclude file patterns once into regexes through FileFilterToRegex, then
 * tests each path against those regexes in accept. The raw pattern lists are kept as unmodifiable
 * copies for the getters and for toJSON. Instances are built only through compile, which treats
 * null collections as empty.
 */
package com.ibm.uclab.csrepl.codestation;

import com.torrotix.codestation2.common.aggregate.PathFilter;
import com.torrotix.commons.util.FileFilterToRegex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Selects files of an artifact set by path, with include and exclude file
 * patterns: a path is accepted if it matches an include (or there is none)
 * and matches no exclude.
 */
public class Filter implements PathFilter {

    private final List<String> includes;
    private final List<String> excludes;
    /** Empty when every path is included. */
    private final List<Pattern> includePatterns = new ArrayList<Pattern>();
    private final List<Pattern> excludePatterns = new ArrayList<Pattern>();

    /**
     * Compiles the patterns; <code>null</code> is the same as none.
     */
    public static Filter compile(
            Collection<String> includes,
            Collection<String> excludes) {
        return new Filter(includes, excludes);
    }

    private Filter(Collection<String> includes, Collection<String> excludes) {
        this.includes = copy(includes);
        this.excludes = copy(excludes);

        // A match-all include makes the other includes moot: clearing and stopping leaves
        // includePatterns empty, which accept reads as accepting every path. For example, if the
        // second of three includes is match-all, the first one's pattern is dropped and the third
        // is never compiled.
        for (String p : this.includes) {
            if (FileFilterToRegex.isMatchAll(p)) {
                includePatterns.clear();
                break;
            }
            includePatterns.add(FileFilterToRegex.convert(p));
        }
        for (String p : this.excludes) {
            excludePatterns.add(FileFilterToRegex.convert(p));
        }
    }

    public Collection<String> getIncludes() {
        return includes;
    }

    public Collection<String> getExcludes() {
        return excludes;
    }

    /**
     * @return true if the filter selects the path.
     */
    @Override
    public boolean accept(String path) {
        // With no include patterns a path starts out accepted; otherwise it needs one include that
        // matches the whole path, since matches() is used and not find().
        boolean accept = includePatterns.isEmpty();
        for (Pattern p : includePatterns) {
            if (p.matcher(path).matches()) {
                accept = true;
                break;
            }
        }
        // Excludes are checked only for included paths and win over includes, so a path matching
        // both an include and an exclude is rejected.
        if (accept) {
            for (Pattern p : excludePatterns) {
                if (p.matcher(path).matches()) {
                    return false;
                }
            }
        }
        return accept;
    }

    /**
     * @return <code>{"includes":[...],"excludes":[...]}</code>.
     */
    public JSONObject toJSON() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("includes", new JSONArray(includes));
            jo.put("excludes", new JSONArray(excludes));
            return jo;
        }
        catch (JSONException e) {
            // JSONObject.put declares a checked JSONException, which is rethrown unchecked so
            // callers need not handle it.
            throw new RuntimeException(e);
        }
    }

    private static List<String> copy(Collection<String> patterns) {
        if (patterns == null) {
            // Null gives the immutable empty list, so the getters never expose a list that can be
            // modified.
            return Collections.emptyList();
        }
        // Copying detaches the filter from later changes to the caller's collection; duplicates
        // are kept.
        return Collections.unmodifiableList(new ArrayList<String>(patterns));
    }
}
