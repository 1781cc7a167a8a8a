/*
 * Holds the RPC server connection settings (server address, interface type, module id and
 * password) in static fields shared by the whole process. A static initializer fills them once
 * from a properties file that PropertyTool loads using the home directory, project name and file
 * name. If loading throws IOException, the defaults are used and a file holding those defaults is
 * saved. The static setters only assign the in-memory fields and never write the file.
 */
package com.mitavio.usms4kw;

import com.mitavio.util.PropertyTool;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class USMS4KWServerConnectConfig {

    public static final String DEFAULT_MODULE_ID = "kw-module";
    
    public static final String SERVER_PROJECT_NAME = "usms4kw" ;
    
    /**
     * Read from the user.home system property once, when the class loads, so every setting is per
     * OS user.
     */
    private static  final File CONFIG_DIR = new File(System.getProperty("user.home")) ;
    
    private static final String CONFIG_FILE = "usms_connector_config.xml" ;
    
    private static final String KEY_USMS_RPC_ADDR = "USMS_RPC_ADDR" ;
    private static final String KEY_INTERFACE_TYPE = "INTERFACE_TYPE" ;
    private static final String KEY_MODULE_ID = "MODULE_ID" ;
    private static final String KEY_PWD="PASSWORD" ;

    private static final String DEFAULT_USMS_RPC_ADDR = "http://172.16.100.203:8090/usms-web/rpc" ;
    private static final String DEFAULT_INTERFACE_TYPE = "" ;
    private static final String DEFAULT_PWD="";

    private static String usmsServerAddr = null;

    private static String usmsInterfaceType=null;

    private static String moduleId=null;

    private static  String password=null;
    
    static{
        // Runs once, when the class loads. Keys missing from the file, or a missing file, fall
        // back to the defaults.
        try{
            Properties pro = PropertyTool.loadProperty(CONFIG_DIR, SERVER_PROJECT_NAME, CONFIG_FILE) ;
            usmsServerAddr = pro.getProperty(KEY_USMS_RPC_ADDR,DEFAULT_USMS_RPC_ADDR) ;
            moduleId = pro.getProperty(KEY_MODULE_ID, DEFAULT_MODULE_ID);
            usmsInterfaceType=pro.getProperty(KEY_INTERFACE_TYPE,DEFAULT_INTERFACE_TYPE);
            password=pro.getProperty(KEY_PWD,DEFAULT_PWD);
        }catch(IOException ex){
            System.out.println("load usms server addr failed");
            usmsServerAddr = DEFAULT_USMS_RPC_ADDR ;
            moduleId = DEFAULT_MODULE_ID ;
            usmsInterfaceType = DEFAULT_INTERFACE_TYPE ;
            password = DEFAULT_PWD ;
            // Builds a properties set with one default per key so the saved file matches the
            // values just assigned. A failed save is only printed, and the defaults stay in
            // effect.
            Properties pro = new Properties() ;
            pro.setProperty(KEY_USMS_RPC_ADDR, DEFAULT_USMS_RPC_ADDR) ;
            pro.setProperty(KEY_MODULE_ID, DEFAULT_MODULE_ID) ;
            pro.setProperty(KEY_PWD, DEFAULT_PWD) ;
            pro.setProperty(KEY_INTERFACE_TYPE, DEFAULT_INTERFACE_TYPE) ;
            try {
                PropertyTool.saveProperty(pro, CONFIG_DIR, SERVER_PROJECT_NAME, CONFIG_FILE) ;
            } catch (IOException ex1) {
                System.out.println("save pim server addr failed");
            }
        }
    }

    /**
     * A fixed constant that is never read from or written to the config file.
     */
    public static final String CZ_USMS_VIEWID="bjeea.kw.view";
    
    public static String getModuleId() {
        return moduleId;
    }

    public static void setModuleId(String moduleId) {
        USMS4KWServerConnectConfig.moduleId = moduleId;
    }

    public static String getPassword() {
        return password;
    }

    public static void setPassword(String password) {
        USMS4KWServerConnectConfig.password = password;
    }

    /**
     * Unlike the other accessors this is an instance method, so callers need an instance even
     * though it returns the shared static field.
     */
    public String getUsmsInterfaceType() {
        return usmsInterfaceType;
    }

    public static  void setUsmsInterfaceType(String usmsInterfaceType) {
        USMS4KWServerConnectConfig.usmsInterfaceType = usmsInterfaceType;
    }

    public static String getUsmsServerAddr() {
        return usmsServerAddr;
    }

    public static void setUsmsServerAddr(String usmsServerAddr) {
        USMS4KWServerConnectConfig.usmsServerAddr = usmsServerAddr;
    }
}
