/*
 * Only the id and type have setters; the other fields get values only through field-level filling
 * such as Gson or Java deserialization.
 */
package com.experitest.cloudserver.api;

import java.io.Serializable;

/**
 * Replacement for the maker's device record; ports are strings as the cloud sends them.
 */
public class CloudServerDeviceInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String deviceId;
    private String deviceType;
    private String deviceStatus;
    private String ownerUsername;
    private String ownerProjectName;
    private String agentHost;
    private String agentPort;
    private String agentInternalHost;
    private String agentInternalPort;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }

    public String getOwnerUsername() {
        return ownerUsername;
    }

    public String getOwnerProjectName() {
        return ownerProjectName;
    }

    public String getAgentHost() {
        return agentHost;
    }

    public String getAgentPort() {
        return agentPort;
    }

    public String getAgentInternalHost() {
        return agentInternalHost;
    }

    public String getAgentInternalPort() {
        return agentInternalPort;
    }
}
