package com.dordavia.sling.model;

/**
 * A row of the report feedback list: either a category title or an entry under one.
 */
public interface Item {
    boolean isCategory();
}
