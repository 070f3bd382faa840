/*
 * Contract for connecting to the cloud server and checking that a device is reserved and online.
 */
package utils;

import com.experitest.cloudserver.api.CloudServerDeviceInfo;

import java.util.Optional;

public interface ICloudServerCom {
    void initConnectionToServer();
    boolean isReservedForUserFromCloudAndStatusIsOnLine(String deviceId);
    Optional<CloudServerDeviceInfo> validateAndGetCloudServerDeviceInfo(String deviceId);
}
