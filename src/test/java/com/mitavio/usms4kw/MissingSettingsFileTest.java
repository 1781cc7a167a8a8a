/*
 * Deletes the settings file under the user's home folder, then checks that the static getters fall
 * back to the defaults and that the file is written again with them, with empty strings for
 * password and interface type.
 */
package com.mitavio.usms4kw;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import static org.junit.Assert.assertEquals;

public class MissingSettingsFileTest {

    @Test
    public void missingFileTakesAndIsWrittenWithTheDefaults() throws IOException {
        File file = new File(System.getProperty("user.home"), "usms4kw/usms_connector_config.xml");
        // The result of delete is ignored, so a file that was never there is fine; the getters
        // below must run before the file is read, because this test relies on them to recreate it.
        file.delete();
        assertEquals("kw-module", USMS4KWServerConnectConfig.getModuleId());
        assertEquals("http://172.16.100.203:8090/usms-web/rpc", USMS4KWServerConnectConfig.getUsmsServerAddr());
        Properties written = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            written.loadFromXML(in);
        }
        assertEquals("http://172.16.100.203:8090/usms-web/rpc", written.getProperty("USMS_RPC_ADDR"));
        assertEquals("kw-module", written.getProperty("MODULE_ID"));
        assertEquals("", written.getProperty("PASSWORD"));
        assertEquals("", written.getProperty("INTERFACE_TYPE"));
    }
}
