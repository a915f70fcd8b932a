package com.ibm.uclab.csrepl.ptrstore;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Parser of a comma separated list of escaped geographic tags (see {@link IDMappingParser}).
 */
class GeoTagListParser {
    
    private final Set<String> geoTags = new LinkedHashSet<String>();
    
    /**
     * Parses a tag list; an empty list has no tags.
     * @throws ParseException if a tag is empty or badly escaped
     */
    GeoTagListParser(String list) throws ParseException {
        if (list.length() == 0) {
            return;
        }
        
        for (String t : IDMappingParser.split(list, ',')) {
            String tag = IDMappingParser.unescape(t);
            if (tag.length() == 0) {
                throw new ParseException("Empty tag: " + list);
            }
            
            this.geoTags.add(tag);
        }
    }
    
    Set<String> getGeoTags() {
        return this.geoTags;
    }
    
    static String escapeTag(String tag) {
        return IDMappingParser.escape(tag, ",;");
    }
}
