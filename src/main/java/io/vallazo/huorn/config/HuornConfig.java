/*
 * Holds the mod's settings as one lazily created shared instance. Gson maps its public fields and
 * nested groups directly to and from a pretty-printed JSON file. getInstance calls load on first
 * use, and load and reload replace the instance from disk, falling back to defaults. A missing
 * file is filled by writing the defaults through save. Callers read nested fields directly, as in
 * config.server.maxTerminalsTotal, and changes made in memory reach disk only when save is called.
 */
package io.vallazo.huorn.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HuornConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("Huorn");
    
    public static final String CONFIG_PATH = "config/huorn.json";
    /**
     * This path is only checked for existence so a warning can be logged; its contents are never
     * read.
     */
    public static final String OLD_CONFIG_PATH = "config/alacrittymc.json";
    
    /**
     * Null until the first getInstance, load or save call. Each load replaces this object rather
     * than updating it.
     */
    private static HuornConfig instance;
    
    /**
     * Gson fills the fields present in the JSON. Fields absent from the file keep the initializer
     * values below, because Gson builds the object through its no-argument constructor.
     */
    public ServerConfig server = new ServerConfig();
    public BackendsConfig backends = new BackendsConfig();
    public SecurityConfig security = new SecurityConfig();
    public DisplayConfig display = new DisplayConfig();
    
    public static class ServerConfig {
        public boolean enableOnServers = false;
        public int maxTerminalsPerPlayer = 4;
        public int maxTerminalsTotal = 32;
        public int idleTimeoutMinutes = 30;
        public String defaultBackend = "plain";
        public int defaultOpLevel = 4;
    }
    
    public static class BackendsConfig {
        public PlainBackendConfig plain = new PlainBackendConfig();
        public DockerBackendConfig docker = new DockerBackendConfig();
    }
    
    public static class PlainBackendConfig {
        public boolean enabled = true;
        /**
         * Wrapped in ArrayList so the default list is mutable.
         */
        public List<String> allowedShells = new ArrayList<>(List.of("/bin/bash", "/bin/zsh"));
    }
    
    public static class DockerBackendConfig {
        public boolean enabled = false;
        public String image = "ubuntu:24.04";
        public String memoryLimit = "256m";
        public double cpuLimit = 0.5;
        public boolean networkEnabled = false;
        public List<String> mountPaths = new ArrayList<>();
    }
    
    public static class SecurityConfig {
        public List<String> commandBlocklist = new ArrayList<>(List.of(
                "rm -rf /",
                ":(){ :|:& };:"
        ));
        public AuditLogConfig auditLog = new AuditLogConfig();
    }
    
    public static class AuditLogConfig {
        public boolean enabled = true;
        public String logFile = "logs/huorn-audit.log";
        public boolean logCommands = true;
        public boolean logConnections = true;
    }
    
    public static class DisplayConfig {
        public float fontSize = 14.0f;
        public boolean craftable = true;
    }
    
    public static HuornConfig getInstance() {
        if (instance == null) {
            load();
        }
        return instance;
    }
    
    public static void load() {
        // Check for old config file and warn user
        if (Files.exists(Path.of(OLD_CONFIG_PATH))) {
            LOGGER.warn("[Huorn] Found old config file '{}'. Please migrate settings to '{}' manually.", 
                    OLD_CONFIG_PATH, CONFIG_PATH);
        }
        
        Path configPath = Path.of(CONFIG_PATH);
        
        if (Files.exists(configPath)) {
            try {
                String json = Files.readString(configPath);
                instance = GSON.fromJson(json, HuornConfig.class);
                // An empty file makes Gson return null, which would otherwise leave the instance
                // null.
                if (instance == null) {
                    instance = new HuornConfig();
                }
            } catch (IOException | JsonParseException e) {
                // I/O errors and malformed JSON both fall back to the defaults.
                LOGGER.error("[Huorn] Failed to load config: {}", e.getMessage());
                // The unreadable file is left on disk as it is; nothing on this path overwrites it
                // with defaults.
                instance = new HuornConfig();
            }
        } else {
            instance = new HuornConfig();
            // Writes the defaults so that a first run leaves an editable file behind.
            save();
        }
    }
    
    public static void reload() {
        load();
    }
    
    public static void save() {
        if (instance == null) {
            instance = new HuornConfig();
        }
        
        try {
            Path configPath = Path.of(CONFIG_PATH);
            // The path is relative to the working directory, so this creates the config directory
            // there if it is absent.
            Files.createDirectories(configPath.getParent());
            Files.writeString(configPath, GSON.toJson(instance));
        } catch (IOException e) {
            // Write failures are only logged, and the in-memory settings stay in use.
            LOGGER.error("[Huorn] Failed to save config: {}", e.getMessage());
        }
    }
}
