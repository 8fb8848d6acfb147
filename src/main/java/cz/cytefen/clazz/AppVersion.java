/*
 * Finds the implementation version of the artifact that supplied a given class. It checks the
 * package metadata first, and otherwise reads the manifest directly from the class's file-system
 * code source, which is either an exploded directory or a JAR. Read failures come out as unchecked
 * exceptions, while a missing source, manifest or attribute yields null.
 */
package cz.cytefen.clazz;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.Objects;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class AppVersion {
    /**
     * Obtains the implementation version from the package manifest entry or, if it
     * is absent, from the application artifact providing the class.
     *
     * @param clazz an application class
     * @return the implementation version, or {@code null}
     */
    public static String getVersionFromManifest(Class<?> clazz) {
        Objects.requireNonNull(clazz, "clazz");

        // The class loader fills package metadata from a manifest, but the version can be missing,
        // for example when classes come from a plain directory.
        Package classPackage = clazz.getPackage();
        if (classPackage != null) {
            String version = classPackage.getImplementationVersion();
            if (version != null) return version;
        }

        CodeSource source = clazz.getProtectionDomain().getCodeSource();
        if (source == null || source.getLocation() == null) return null;
        URL sourceLocation = source.getLocation();
        // Only local file locations can be opened below; any other URL scheme gives null.
        if (!"file".equals(sourceLocation.getProtocol())) return null;

        try {
            Path location = Path.of(sourceLocation.toURI());
            Manifest manifest;
            // A directory code source is an exploded class tree, so the manifest is looked up
            // relative to it; a missing file means no version rather than an error.
            if (Files.isDirectory(location)) {
                try (InputStream input = Files.newInputStream(location.resolve("META-INF/MANIFEST.MF"))) {
                    manifest = new Manifest(input);
                } catch (NoSuchFileException ex) {
                    return null;
                }
            } else {
                try (JarFile jar = new JarFile(location.toFile())) {
                    manifest = jar.getManifest();
                }
            }
            // getManifest returns null for a JAR without a manifest, and getValue returns null
            // when the attribute is absent.
            return manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
        } catch (IOException ex) {
            throw new UncheckedIOException("Unable to read application manifest from " + sourceLocation, ex);
        } catch (URISyntaxException ex) {
            throw new IllegalStateException("Invalid application code source: " + sourceLocation, ex);
        }
    }
}
