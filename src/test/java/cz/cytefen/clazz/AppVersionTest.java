package cz.cytefen.clazz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppVersionTest {
    private static final String CLASS_FILE = "cz/cytefen/clazz/AppVersion.class";

    @TempDir
    Path temp;

    private static Manifest manifest(String version) {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        return manifest;
    }

    private static byte[] classBytes() throws Exception {
        try (InputStream input = AppVersion.class.getClassLoader().getResourceAsStream(CLASS_FILE)) {
            return input.readAllBytes();
        }
    }

    /** Loads a copy of AppVersion from the given directory or jar, apart from the test's own. */
    private static String versionOf(Path source) throws Exception {
        try (URLClassLoader loader = new URLClassLoader(new URL[] { source.toUri().toURL() }, null)) {
            return AppVersion.getVersionFromManifest(loader.loadClass(AppVersion.class.getName()));
        }
    }

    @Test
    void directoryWithAndWithoutManifest() throws Exception {
        Path classFile = temp.resolve(CLASS_FILE);
        Files.createDirectories(classFile.getParent());
        Files.write(classFile, classBytes());
        assertNull(versionOf(temp));

        Files.createDirectories(temp.resolve("META-INF"));
        try (OutputStream output = Files.newOutputStream(temp.resolve("META-INF/MANIFEST.MF"))) {
            manifest("1.2.3").write(output);
        }
        assertEquals("1.2.3", versionOf(temp));
    }

    @Test
    void jarManifest() throws Exception {
        Path jar = temp.resolve("app.jar");
        try (JarOutputStream output = new JarOutputStream(Files.newOutputStream(jar), manifest("4.5"))) {
            output.putNextEntry(new JarEntry(CLASS_FILE));
            output.write(classBytes());
        }
        assertEquals("4.5", versionOf(jar));
    }
}
