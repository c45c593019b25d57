package com.melnenix.sync.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Tells the version of the server software, as the build records it.
 */
public final class VersionHelper {

    /** Resource the build writes the project version into */
    private static final String VERSION_RESOURCE = "/com/melnenix/sync/version.properties";

    private VersionHelper() {
    }

    /**
     * @param o an object of the server software
     * @return the Implementation-Version of the package of the object's class, else the version
     *         in the version resource, or <code>null</code> if neither is found
     * @throws IOException if the version resource cannot be read
     */
    public static String getVersion(Object o) throws IOException {
        Package p = o.getClass().getPackage();
        String version = p == null ? null : p.getImplementationVersion();
        if (version == null) {
            InputStream in = o.getClass().getResourceAsStream(VERSION_RESOURCE);
            if (in != null) {
                try {
                    Properties props = new Properties();
                    props.load(in);
                    version = props.getProperty("version");
                } finally {
                    in.close();
                }
            }
        }
        return version;
    }
}
