package com.zennorex.core.config;

import com.zennorex.common.json.ZennorexJson;
import com.zennorex.common.model.ApplicationConfig;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

/**
 * Manages on-disk caching of application configuration as a fallback when
 * the server is unreachable.
 */
public class ConfigCacheManager {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigCacheManager.class);
    private static final ObjectMapper MAPPER = ZennorexJson.mapper();
    private static final String CACHE_FILE = "app-config.json";

    private final Path cacheDir;

    /**
     * Creates a new ConfigCacheManager.
     *
     * @param cacheDir path to the directory for storing cached config
     */
    public ConfigCacheManager(String cacheDir) {
        this.cacheDir = Path.of(cacheDir);
    }

    /**
     * Serializes the config and writes it to a cache file.
     *
     * @param config the application config to cache
     */
    public void write(ApplicationConfig config) {
        try {
            // Creating the directory is a no-op when it already exists, so the first write and
            // later writes take the same path.
            Files.createDirectories(cacheDir);
            Path file = cacheDir.resolve(CACHE_FILE);
            // The file is created or truncated on every call, so the cache only ever holds the
            // latest config.
            Files.writeString(file, MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(config));
            // Permissions are narrowed only after the content is written. A failure here is logged
            // and does not fail the write.
            setOwnerOnly(file);
            LOG.debug("Zennorex: Config cached to {}", file);
        } catch (IOException e) {
            // Caching is best-effort: the caller gets no signal that the write failed.
            LOG.warn("Zennorex: Failed to cache config: {}", e.getMessage());
        }
    }

    /**
     * Restricts file to owner-only read/write (chmod 600).
     * Falls back to File.setReadable/setWritable if POSIX is unsupported.
     */
    private void setOwnerOnly(Path file) {
        try {
            Set<PosixFilePermission> posix =
                    PosixFilePermissions.fromString("rw-------");
            Files.setPosixFilePermissions(file, posix);
        } catch (UnsupportedOperationException e) {
            // Non-POSIX filesystem: use Java File API
            File f = file.toFile();
            // Order matters. The first call clears read access for everyone, and the second grants
            // it back to the owner only.
            if (!f.setReadable(false, false) || !f.setReadable(true, true)) {
                LOG.debug("Zennorex: Could not restrict read permissions on {}", file);
            }
            if (!f.setWritable(false, false) || !f.setWritable(true, true)) {
                LOG.debug("Zennorex: Could not restrict write permissions on {}", file);
            }
        } catch (IOException e) {
            LOG.debug("Zennorex: Could not set file permissions on {}: {}", file, e.getMessage());
        }
    }

    /**
     * Reads the cached config file if it exists.
     *
     * @return the cached config, or null if no cache file exists or it is unreadable
     */
    public ApplicationConfig read() {
        Path file = cacheDir.resolve(CACHE_FILE);
        // A missing file just means nothing has been cached yet, so null is returned without a
        // warning.
        if (!Files.exists(file)) {
            return null;
        }
        try {
            String json = Files.readString(file);
            return MAPPER.readValue(json, ApplicationConfig.class);
        } catch (IOException e) {
            LOG.warn("Zennorex: Failed to read cached config: {}", e.getMessage());
            return null;
        }
    }
}
