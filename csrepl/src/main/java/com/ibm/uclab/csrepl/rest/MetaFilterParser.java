/*
 * Turns an optional JSON request body into a MetaFilter. getFilter reads the whole stream as text
 * in the charset of the media type. It compiles a Filter from the includes and excludes arrays and
 * keeps the keys array when one is given. Malformed JSON becomes a 400 response through
 * Errors.badRequest.
 */
package com.ibm.uclab.csrepl.rest;

import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.Filter;
import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Reads a filter <code>{"includes":[...],"excludes":[...],"keys":[...]}</code>
 * ("keys" optional: all keys); no JSON gives the default filter.
 */
class MetaFilterParser {

	private final InputStream json;
	private final MediaType type;

	MetaFilterParser(InputStream json, MediaType type) {
		this.json = json;
		this.type = type;
	}

	MetaFilter getFilter() throws IOException {
		// Only a null stream selects the default filter; an empty body is not JSON and fails to
		// parse.
		if (json == null) {
			return MetaFilter.getDefaultFilter();
		}
		String text = IO.readText(json, MetaParser.getCharset(type));
		try {
			JSONObject jo = new JSONObject(text);
			// A missing includes or excludes array becomes an empty list, because optJSONArray
			// returns null and toList turns null into an empty list.
			Filter filter = Filter.compile(toList(jo.optJSONArray("includes")),
					toList(jo.optJSONArray("excludes")));
			Set<String> keys = FileMetadata.getAllJSONKeys();
			JSONArray ja = jo.optJSONArray("keys");
			if (ja != null) {
				// Duplicate keys collapse in the set; an empty keys array gives an empty set, not
				// all keys.
				keys = new HashSet<>(toList(ja));
			}
			return new MetaFilter(filter, keys);
		} catch (JSONException e) {
			throw Errors.badRequest("Invalid filter JSON: " + e.getMessage(), e);
		}
	}

	private static List<String> toList(JSONArray ja) throws JSONException {
		List<String> list = new ArrayList<>();
		if (ja != null) {
			for (int i = 0; i < ja.length(); i++) {
				list.add(ja.getString(i));
			}
		}
		return list;
	}

}
