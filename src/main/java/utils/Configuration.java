/*
 * Holds process-wide settings in one lazily created instance. initConfiguration runs once with a
 * product name, sets up logging, locates the property file and caches the user, project and server
 * values from it. The getters then return those cached values, which stay null until it runs.
 */
package utils;

import java.io.File;

public class Configuration {

    private static Configuration INSTANCE = null;
    private String PRODUCT_NAME = null;
    private String logPath = null;
    private String appPropertyPath = null;
    private String userName = null;
    private String password = null;
    private String projectName = null;
    private String serverIp = null;
    private String serverPort = null;

    public static Configuration getInstance(){
        // Creation is locked so that concurrent first calls share one instance; the read after the
        // block is outside the lock.
        synchronized (Configuration.class){
            if (INSTANCE == null){
                INSTANCE = new Configuration();
            }
        }
        return INSTANCE;
    }

    public void initConfiguration(String productName, boolean isDaemon){
        // A second call fails, since PRODUCT_NAME doubles as the initialized flag that
        // checkConfiguration also tests.
        if (PRODUCT_NAME != null){
            throw new IllegalStateException("Configuration is already initialized");
        }
        if (productName == null || productName.isEmpty()){
            throw new RuntimeException("Product name must not be null or empty");
        }
        getInstance().PRODUCT_NAME = productName;
        // Daemons log under the logs folder of the application base dir; other runs use the
        // product's data dir.
        String logsFolder = isDaemon ? Utils.getApplicationBaseDir() + File.separator + "logs" + File.separator : Utils.getOrCreateApplicationDataDir(productName) + File.separator;
        // Example: product "MyTool" yields a file named "mytool.log" in that folder.
        logPath = logsFolder + getProductName().toLowerCase() + ".log";
        File log4jPropsFile = new File(logsFolder, "log4j.properties");
        Utils.initLogger(logPath, false, log4jPropsFile);
        // The property file is located or created before the reads below, which take no path.
        File f = Utils.getOrCreateAppPropFile(PRODUCT_NAME);
        appPropertyPath = f.getAbsolutePath();
        userName = Utils.readUserNameFromAppPropFile();
        password = Utils.readPasswordFromAppPropFile();
        projectName = Utils.getPropFromAppPropFile(AppPropConst.PROJECT_NAME.toString());
        serverIp = Utils.getPropFromAppPropFile(AppPropConst.SERVER_IP.toString());
        serverPort = Utils.getPropFromAppPropFile(AppPropConst.SEEVER_PORT.toString());
    }

    public String getProductName(){
        if (PRODUCT_NAME==null || PRODUCT_NAME.isEmpty()){
            throw new IllegalStateException("Product name null or empty");
        }
        return PRODUCT_NAME;
    }

    public String getLogPath(){
        return logPath;
    }

    public String getAppPropPath(){
        return appPropertyPath;
    }

    public String getUserName(){
        return userName;
    }

    public String getPassword(){
        return password;
    }

    public String getServerIp(){
        return serverIp;
    }

    public String getServerPort(){
        return serverPort;
    }

    public String getProjectName(){
        return projectName;
    }

    public void checkConfiguration(){
        if (PRODUCT_NAME == null){
            throw new IllegalStateException("Configuration must be initialized first");
        }
    }
}
