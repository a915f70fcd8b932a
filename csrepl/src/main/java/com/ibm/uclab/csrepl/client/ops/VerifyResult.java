package com.ibm.uclab.csrepl.client.ops;

/**
 * Outcome of checking a local path against its file metadata.
 */
class VerifyResult {
    private final String path;
    private final String message;
    private final String detail;

    /**
     * @param message <code>null</code> if the path is up-to-date, else why not.
     * @param detail More about the message, or <code>null</code>.
     */
    VerifyResult(final String path, final String message, final String detail) {
        this.path = path;
        this.message = message;
        this.detail = detail;
    }

    boolean isOK() {
        return message == null;
    }

    String getPath() {
        return path;
    }

    String getMessage() {
        return message;
    }

    String getDetail() {
        return detail;
    }
}
