package com.experitest.cloudserver.api;

import java.util.Collection;

import org.springframework.security.core.userdetails.UserDetails;

/**
 * Replacement for the maker's cloud server API, as the CLI calls it.
 */
public interface CloudServerFacade {
    String getVersion();

    Collection<CloudServerDeviceInfo> getDevices(long time);

    UserDetails getCurrentUser();

    Collection<CloudServerProjectInfo> getCurrentUserProjects();
}
