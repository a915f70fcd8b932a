package com.torrotix.codestation2.common.aggregate;

/**
 * The items of an aggregate, by path.
 */
public interface ItemTable extends Iterable<AggregateItem> {

    int size();

    /**
     * @param path The item path; it is sanitized first.
     * @return The item, or null if there is none at this path.
     * @throws IllegalArgumentException If the path is not valid.
     */
    AggregateItem get(String path);

    /**
     * @return True if the aggregate holds metadata only.
     */
    boolean isMetaOnly();
}
