/*
 * Reads a request body as a JSON array and converts each element, in order, into a FileMetadata.
 * getCharset is shared with MetaFilterParser and takes the charset parameter of the media type.
 * Malformed JSON, or an element that is not an object, becomes a 400 response.
 */
package com.ibm.uclab.csrepl.rest;

import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

/**
 * Reads a JSON array of {@link FileMetadata#toJSON()} objects.
 */
class MetaParser {

	private final InputStream json;
	private final MediaType type;

	/**
	 * @return the charset parameter of the type, by default UTF-8
	 */
	static Charset getCharset(MediaType type) {
		String cs = (type == null) ? null : type.getParameters().get("charset");
		if (cs == null) {
			return IO.utf8();
		}
		// For a name it does not know or accept, Charset.forName throws an
		// IllegalArgumentException subtype.
		return Charset.forName(cs);
	}

	MetaParser(InputStream json, MediaType type) {
		this.json = json;
		this.type = type;
	}

	List<FileMetadata> getMeta() throws IOException {
		String text = IO.readText(json, getCharset(type));
		try {
			JSONArray ja = new JSONArray(text);
			List<FileMetadata> meta = new ArrayList<>();
			for (int i = 0; i < ja.length(); i++) {
				// getJSONObject throws JSONException for an element that is not an object, which
				// leads to the 400 below.
				meta.add(FileMetadata.fromJSON(ja.getJSONObject(i)));
			}
			return meta;
		} catch (JSONException e) {
			throw Errors.badRequest("Invalid metadata JSON: " + e.getMessage(), e);
		}
	}

}
