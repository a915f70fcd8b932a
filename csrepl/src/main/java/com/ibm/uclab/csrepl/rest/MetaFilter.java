/*
 * Holds a file filter and the set of metadata keys that a request asks for. The shared default,
 * used when no keys parameter is given, has no filter and every JSON key of FileMetadata.
 * fromKeysParam replaces only the keys.
 */
package com.ibm.uclab.csrepl.rest;

import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.Filter;

import java.util.Set;

/**
 * The files (null filter: all) and the metadata keys a request asks for.
 */
class MetaFilter {

	private static final MetaFilter defaultFilter =
			new MetaFilter(null, FileMetadata.getAllJSONKeys());

	private final Filter fileFilter;
	private final Set<String> keys;

	static MetaFilter fromKeysParam(KeysParam keys) {
		if (keys == null) {
			return defaultFilter;
		}
		// Explicit keys still leave the file filter null, so all files stay included.
		return new MetaFilter(null, keys.getKeys());
	}

	static MetaFilter getDefaultFilter() {
		return defaultFilter;
	}

	MetaFilter(Filter fileFilter, Set<String> keys) {
		this.fileFilter = fileFilter;
		this.keys = keys;
	}

	Filter getFileFilter() {
		return fileFilter;
	}

	Set<String> getKeys() {
		return keys;
	}

}
