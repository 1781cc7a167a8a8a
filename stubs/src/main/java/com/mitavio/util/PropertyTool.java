package com.mitavio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stand-in for the maker's PropertyTool (stubs/): keeps a project's settings as an XML properties
 * file in <dir>/<project>/<file>.
 */
public class PropertyTool {

    /** Reads the file; an absent or unreadable one is an IOException. */
    public static Properties loadProperty(File dir, String project, String file) throws IOException {
        Properties pro = new Properties();
        try (InputStream in = new FileInputStream(new File(new File(dir, project), file))) {
            pro.loadFromXML(in);
        }
        return pro;
    }

    /** Writes the file, making its folder where it is missing. */
    public static void saveProperty(Properties pro, File dir, String project, String file) throws IOException {
        File folder = new File(dir, project);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("can't make " + folder);
        }
        try (OutputStream out = new FileOutputStream(new File(folder, file))) {
            pro.storeToXML(out, project);
        }
    }
}
