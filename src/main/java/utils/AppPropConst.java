/*
 * Names the keys read from the application property file; each constant carries its key text.
 */
package utils;

public enum AppPropConst {

    USER_NAME("user.name"),
    USER_PASSWORD("user.password"),
    SERVER_IP("server.ip"),
    SEEVER_PORT("server.port"),
    PROJECT_NAME("project.name"),
    TRUSTSTORE_PATH("truststore.path"),
    TRUSTSTORE_PASSWORD("truststore.password"),
    LOG_TRAFFIC("log.traffic"),
    DAEMON_ADB_SERVER_PORT("daemon.adb.server.port"),
    DAEMON_UNDERLYING_LOCAL_ADB_PORT("daemon.underlying.local.adb.port"),
    ANDROID_USE_WEBSOCKET("android.use.websocket"),
    FORWARDER_TRIGGER("forwarder.trigger");

    private final String propName;

    private AppPropConst(String name){
        this.propName = name;
    }

    @Override
    public String toString(){
        return propName;
    }

}
