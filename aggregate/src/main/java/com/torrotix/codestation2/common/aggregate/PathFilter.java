package com.torrotix.codestation2.common.aggregate;

/**
 * Selects the items of an aggregate by path.
 */
public interface PathFilter {

    /**
     * @param path A sanitized item path.
     * @return True to select the item.
     */
    boolean accept(String path);
}
