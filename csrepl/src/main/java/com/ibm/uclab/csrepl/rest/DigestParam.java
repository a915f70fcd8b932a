package com.ibm.uclab.csrepl.rest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestParam {

	private String text;

	public static MessageDigest toDigest(DigestParam param) {
		if (param == null) {
			return null;
		}
		return param.getDigest();
	}

	public DigestParam(String text) {
		this.text = text;
	}

	/**
	 * @return a new digest for the named algorithm, or null if none is named
	 */
	public MessageDigest getDigest() {
		if (text == null) {
			return null;
		}
		text = text.trim();
		if (text.length() == 0) {
			text = null;
			return null;
		}
		try {
			return MessageDigest.getInstance(text);
		} catch (NoSuchAlgorithmException e) {
			throw Errors.badRequest("Unsupported digest: " + text, e);
		}
	}

}
