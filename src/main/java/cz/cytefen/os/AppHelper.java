/*
 * Tells which platform the JVM runs on from the os.name system property, read at each call so
 * that a changed property is seen at once.
 */
package cz.cytefen.os;

import java.util.Locale;

/**
 * Platform helpers for the running application.
 */
public class AppHelper {
    /**
     * Detects the platform from the os.name system property.
     *
     * @return {@link PlatformType#WINDOWS} if os.name starts with "Windows", otherwise
     *         {@link PlatformType#OTHER}
     */
    public static PlatformType getPlatform() {
        String osName = System.getProperty("os.name", "");
        return osName.toLowerCase(Locale.ROOT).startsWith("windows") ? PlatformType.WINDOWS : PlatformType.OTHER;
    }
}
