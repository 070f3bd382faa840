package com.experitest.cloudagent.api;

/**
 * Replacement for the maker's agent iOS API, as the CLI calls it.
 */
public interface IosDevicesService {
    boolean stopIosDebugService();
}
