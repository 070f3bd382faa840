/*
 * Gson fills the data once at construction. forCaller matches the Authorization header against
 * each user in file order, bearer by access key and basic by decoded name:password, and throws
 * BadCredentialsException on no match or a missing header; Caller answers from that account, but
 * getDevices returns all devices.
 */
package standin;

import com.experitest.cloudserver.api.CloudServerDeviceInfo;
import com.experitest.cloudserver.api.CloudServerFacade;
import com.experitest.cloudserver.api.CloudServerProjectInfo;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Stand-in for the cloud server's API, served from a data file of users (password, access key,
 * projects) and devices. Every call is checked against the caller's credentials.
 */
public class StandInCloud {

    static class Data {
        List<Account> users = new ArrayList<>();
        List<CloudServerDeviceInfo> devices = new ArrayList<>();
    }

    static class Account {
        String name;
        String password;
        String accessKey;
        List<CloudServerProjectInfo> projects = new ArrayList<>();
    }

    private final Data data;

    public StandInCloud(String dataFile) throws IOException {
        data = new Gson().fromJson(Files.readString(Paths.get(dataFile)), Data.class);
    }

    /**
     * The API as the caller with these credentials (basic or bearer access key) sees it.
     */
    public CloudServerFacade forCaller(String authorization) {
        Account account = find(authorization == null ? "" : authorization);
        if (account == null) {
            throw new BadCredentialsException("Bad credentials");
        }
        return new Caller(account);
    }

    public class Caller implements CloudServerFacade {
        private final Account account;

        Caller(Account account) {
            this.account = account;
        }

        @Override
        public String getVersion() {
            return "stand-in cloud";
        }

        @Override
        public Collection<CloudServerDeviceInfo> getDevices(long time) {
            return new ArrayList<>(data.devices);
        }

        @Override
        public UserDetails getCurrentUser() {
            return new User(account.name, "", Collections.emptyList());
        }

        @Override
        public Collection<CloudServerProjectInfo> getCurrentUserProjects() {
            return new ArrayList<>(account.projects);
        }
    }

    private Account find(String authorization) {
        for (Account account : data.users) {
            if (authorization.startsWith("Bearer ") && authorization.substring(7).equals(account.accessKey)) {
                return account;
            }
            if (authorization.startsWith("Basic ")) {
                String pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
                if (pair.equals(account.name + ":" + account.password)) {
                    return account;
                }
            }
        }
        return null;
    }
}
