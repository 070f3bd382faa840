package com.experitest.cloudagent.api;

/**
 * Replacement for the maker's agent control API, as the daemon and CLI call it.
 */
public interface AgentManagementService {
    String getVersion();

    int getFreePort();

    String runAdbShell(long timeoutMs, String[] adbArgs);
}
