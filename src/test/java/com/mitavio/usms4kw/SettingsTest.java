/*
 * Writes a settings file that holds only the address and the module id, then checks that the
 * getters return those two and give empty strings for the missing password and interface type.
 */
package com.mitavio.usms4kw;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import static org.junit.Assert.assertEquals;

public class SettingsTest {

    @Test
    public void settingsAreReadFromTheFileAndMissingKeysTakeTheDefaults() throws IOException {
        Properties settings = new Properties();
        settings.setProperty("USMS_RPC_ADDR", "http://127.0.0.1:9/usms-web/rpc");
        settings.setProperty("MODULE_ID", "other-module");
        File dir = new File(System.getProperty("user.home"), "usms4kw");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, "usms_connector_config.xml"))) {
            settings.storeToXML(out, null);
        }
        assertEquals("http://127.0.0.1:9/usms-web/rpc", USMS4KWServerConnectConfig.getUsmsServerAddr());
        assertEquals("other-module", USMS4KWServerConnectConfig.getModuleId());
        assertEquals("", USMS4KWServerConnectConfig.getPassword());
        // The interface type is read through an instance, while the other settings are static.
        assertEquals("", new USMS4KWServerConnectConfig().getUsmsInterfaceType());
    }
}
