/*
 * Serializable id and name, read-only here.
 */
package com.experitest.cloudserver.api;

import java.io.Serializable;

/**
 * Replacement for the maker's project record.
 */
public class CloudServerProjectInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
