/*
 * Turns comma-separated request text into a set of trimmed, non-empty keys, so duplicates
 * collapse; null or blank text yields an empty set.
 */
package com.ibm.uclab.csrepl.rest;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class KeysParam {

	private String text;

	public KeysParam(String text) {
		this.text = text;
	}

	public Set<String> getKeys() {
		if (text == null) {
			return Collections.emptySet();
		}
		text = text.trim();
		if (text.length() == 0) {
			text = null;
			// empty means no keys, *not* all keys
			return Collections.emptySet();
		}
		Set<String> keys = new HashSet<>();
		int start = 0;
		int i;
		// Empty segments are dropped, so " a, ,b, " gives {a, b}; the last segment after the final
		// comma is handled below.
		while ((i = text.indexOf(',', start)) != -1) {
			String key = text.substring(start, i).trim();
			if (key.length() > 0) {
				keys.add(key);
			}
			start = i + 1;
		}
		String key = text.substring(start).trim();
		if (key.length() > 0) {
			keys.add(key);
		}
		return keys;
	}

}
