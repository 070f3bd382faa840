/*
 * Connects to a cloud device server through a client facade, settles which project the user works
 * in, and answers whether a device is reserved by this user in that project and is online.
 * initConnectionToServer must run first: it calls getUserProjects, which builds the facade and may
 * fill userName from the server, and then it sets projectName and projectId. The device methods
 * read that shared state and throw if no facade was built. Each device check fetches the full
 * device list again rather than caching it.
 */
package utils;

import com.experitest.cloudserver.api.CloudServerClientFactory;
import com.experitest.cloudserver.api.CloudServerDeviceInfo;
import com.experitest.cloudserver.api.CloudServerFacade;
import com.experitest.cloudserver.api.CloudServerProjectInfo;

import java.util.Collection;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.springframework.security.authentication.BadCredentialsException;

public class CloudServerCom implements ICloudServerCom{

    private static Logger _log = Logger.getLogger(CloudServerCom.class);
    private String ip;
    private int port;
    private String userName;
    private String auth;
    /**
     * When true, auth is passed alone as an access key; otherwise it is the password paired with
     * userName.
     */
    private boolean authIsAccessKey = false;
    private String projectName;
    private String projectId = null;
    private boolean isSecured = false;
    private CloudServerFacade facade = null;

    public CloudServerCom(String ip, int port, String userName, String auth, String projectName, boolean isSecured, boolean authIsAccessKey){
        this.ip = ip;
        this.port = port;
        this.userName = userName;
        this.auth = auth;
        this.isSecured = isSecured;
        this.projectName = projectName;
        this.authIsAccessKey = authIsAccessKey;
    }

    /**
     * With no projectName, several projects fail with their names listed and exactly one is taken;
     * with zero projects it fails whatever the name. Once projectId is found, credentials are set
     * again with it and getVersion serves as a probe, so any failure there becomes a
     * RuntimeException naming the project.
     */
    @Override
    public void initConnectionToServer(){
        Collection<CloudServerProjectInfo> cloudServerProjectInfo = getUserProjects();
        // Example: projects A and B with no name give a message ending "available projects are: A,
        // B", the trailing separator being cut by the step below.
        if (cloudServerProjectInfo.size()>1 && projectName==null){
            StringBuilder strB = new StringBuilder();
            for (CloudServerProjectInfo info : cloudServerProjectInfo) {
                strB.append(info.getName()).append(", ");
            }
            String str = strB.toString();
            if (str.endsWith(", ")){
                str = str.substring(0, str.length()-2);
            }
            _log.error("Failed to connect to cloud server - The user must choose project, available projects are: "+str);
            throw new RuntimeException("Failed to connect to cloud server - The user must choose project, available projects are: "+str);
        }
        if (projectName==null && cloudServerProjectInfo.size()==1){
            projectName = cloudServerProjectInfo.iterator().next().getName();
        }
        if (cloudServerProjectInfo.size()==0){
            _log.error("Failed to connect to cloud server - The user is not assigned to any project, please contact your cloud administrator.");
            throw new RuntimeException("Failed to connect to cloud server - The user is not assigned to any project, please contact your cloud administrator.");
        }
        // Names are compared exactly; if two projects share a name, the id of the last one wins.
        for (CloudServerProjectInfo info : cloudServerProjectInfo) {
            if (info.getName().equals(projectName)) {
                projectId = info.getId();
            }
        }
        if (projectId == null) {
            _log.error("Failed to connect to cloud server - project doesn't exist");
            throw new RuntimeException("Failed to connect to cloud server - project doesn't exist");
        }
        if (authIsAccessKey){
            CloudServerClientFactory.setCredentials(auth);
        }else {
            CloudServerClientFactory.setCredentials(userName, auth, projectId, true);
        }
        try {
            facade.getVersion();
        } catch (Exception e) {
            _log.error("Failed to connect to cloud server with project name:"+projectName);
            throw new RuntimeException("Failed to connect to cloud server with project name:"+projectName);
        }
    }

    /**
     * Gives false when the device is absent, offline or not reserved for this user and project,
     * but still throws when the facade was never built.
     */
    @Override
    public boolean isReservedForUserFromCloudAndStatusIsOnLine(String deviceId){
        Optional<CloudServerDeviceInfo> cloudServerDeviceInfo = getCloudServerDeviceInfo(deviceId);
        return cloudServerDeviceInfo.filter( serverDeviceInfo ->
                isStatusOnLine(serverDeviceInfo) && isReservedForMe(serverDeviceInfo)).isPresent();
    }

    /**
     * Unlike the boolean check, each failure throws, testing presence, then reservation, then
     * status, so the message names the first failing condition.
     */
    @Override
    public Optional<CloudServerDeviceInfo> validateAndGetCloudServerDeviceInfo(String deviceId){
        Optional<CloudServerDeviceInfo> cloudServerDeviceInfo = getCloudServerDeviceInfo(deviceId);
        validation(cloudServerDeviceInfo, deviceId);
        return cloudServerDeviceInfo;
    }

    private void validation(Optional<CloudServerDeviceInfo> cloudServerDeviceInfo, String udid){
        if (!cloudServerDeviceInfo.isPresent()) {
            _log.warn("Failed to find device with udid: " + udid);
            throw new RuntimeException("Failed to find device with udid: " + udid);
        }
        if (!isReservedForMe(cloudServerDeviceInfo.get())){
            _log.warn("The device: " + udid + " is not reserve for the user: " + userName);
            throw new RuntimeException("Device "+udid+" is not reserve for the user: " + userName );
        }
        if (!isStatusOnLine(cloudServerDeviceInfo.get())){
            _log.warn("The device: " + udid + " is not online");
            throw new RuntimeException("Device "+udid+" is not online" );
        }
    }

    /**
     * Fetches all devices on every call and returns the first whose id equals deviceId exactly, or
     * empty when none matches.
     */
    private Optional<CloudServerDeviceInfo> getCloudServerDeviceInfo(String deviceId){
        Optional<CloudServerDeviceInfo> cloudServerDeviceInfo = Optional.empty();
        if(facade!=null) {
            Collection<CloudServerDeviceInfo> devicesInfo = facade.getDevices(System.currentTimeMillis());
            cloudServerDeviceInfo = devicesInfo.stream().filter(deviceInfo -> deviceId.equals(deviceInfo.getDeviceId())).findFirst();
            return cloudServerDeviceInfo;
        }else{
            _log.warn("facade in not initialized");
            throw new RuntimeException("Cannot connect to cloud server");
        }
    }

    /**
     * Both the owner name and the reservation's project must match; a device owned by this user
     * under another project counts as not reserved.
     */
    private boolean isReservedForMe(CloudServerDeviceInfo cloudServerDeviceInfo){
        if (userName.equals(cloudServerDeviceInfo.getOwnerUsername()) && isReservationForCurrentLoginProject(cloudServerDeviceInfo)){
            return true;
        }
        return false;
    }

    /**
     * Matches only the exact status text "online"; any other value, including a different letter
     * case, counts as not online.
     */
    private static boolean isStatusOnLine(CloudServerDeviceInfo cloudServerDeviceInfo){
        return cloudServerDeviceInfo.getDeviceStatus().equals("online");
    }

    private boolean isReservationForCurrentLoginProject(CloudServerDeviceInfo cloudServerDeviceInfo){
        String reservationProjectName = getReservationProjectName(cloudServerDeviceInfo);
        return projectName.equals(reservationProjectName);
    }

    /**
     * Any exception from getOwnerProjectName is swallowed and yields null, which never equals
     * projectName, so the reservation check fails instead of throwing.
     */
    private String getReservationProjectName(CloudServerDeviceInfo cloudServerDeviceInfo){
        String reservationProjectName = null;
        try {
            reservationProjectName = cloudServerDeviceInfo.getOwnerProjectName();
        }catch (Exception e){
        }
        if (reservationProjectName==null){
            return null;
        }
        return reservationProjectName;
    }

    /**
     * Builds a new facade on every call, replacing any earlier one, and sets credentials without a
     * project id because the project is not yet known.
     */
    public Collection<CloudServerProjectInfo> getUserProjects(){
        try {
            facade = CloudServerClientFactory.create(ip, port, 30000, 30000,
                    isSecured);
        } catch (Exception e) {
            _log.error("Failed to connect to cloud server", e);
            throw new RuntimeException("Failed to connect to cloud server", e);
        }
        if (authIsAccessKey){
            CloudServerClientFactory.setCredentials(auth);
        }else {
            CloudServerClientFactory.setCredentials(userName, auth);
        }
        Collection<CloudServerProjectInfo> cloudServerProjectInfo = null;
        try {
            // An empty or missing user name is filled from the server, so later ownership checks
            // have a name to compare.
            if (userName == null || userName.isEmpty()){
                userName = facade.getCurrentUser().getUsername();
            }
            cloudServerProjectInfo = facade.getCurrentUserProjects();
        } catch (BadCredentialsException e) {
            _log.error("Failed to connect to cloud server - bad credentials", e);
            throw new RuntimeException("Failed to connect to cloud server - bad credentials", e);
        } catch (Exception e){
            _log.error("Failed to connect to cloud server", e);
            throw new RuntimeException("Failed to connect to cloud server", e);
        }
        return cloudServerProjectInfo;
    }
}
