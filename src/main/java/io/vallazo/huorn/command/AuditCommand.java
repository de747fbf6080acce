/*
 * Lets an authorized admin view the newest lines of the audit log file named in the config,
 * optionally narrowed to lines that mention a player. register builds the "audit" literal with a
 * permission check and two executors, and both call showAuditEntries. That method reads the whole
 * file, filters it, keeps the last MAX_LINES and sends a header plus one styled line per entry
 * built by formatAuditLine. formatAuditLine pulls string fields out of each JSON line with
 * extractJsonValue, which is a plain substring search rather than a JSON parser.
 */
package io.vallazo.huorn.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.vallazo.huorn.config.HuornConfig;
import io.vallazo.huorn.permissions.HuornPermissions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

public class AuditCommand {
    /**
     * This cap applies after filtering, so a filter shows the newest 20 matches rather than the
     * matches among the newest 20 lines.
     */
    private static final int MAX_LINES = 20;

    public static LiteralArgumentBuilder<class_2168> register() {
        return class_2170.method_9247("audit")
            .requires(source -> {
                var entity = source.method_9228();
                // Players are checked against the ADMIN_AUDIT permission node; any other source
                // must instead pass method_9259 at level 4.
                if (entity instanceof class_3222 player) {
                    return HuornPermissions.hasPermission(player, HuornPermissions.ADMIN_AUDIT);
                }
                return source.method_9259(4);
            })
            .executes(context -> showAuditEntries(context.getSource(), null))
            .then(class_2170.method_9244("player", StringArgumentType.word())
                .executes(context -> {
                    String playerFilter = StringArgumentType.getString(context, "player");
                    return showAuditEntries(context.getSource(), playerFilter);
                })
            );
    }

    private static int showAuditEntries(class_2168 source, String playerFilter) {
        String logFile = HuornConfig.getInstance().security.auditLog.logFile;
        Path logPath = Path.of(logFile);
        if (!Files.exists(logPath)) {
            source.method_9213(class_2561.method_43470("[Huorn] Audit log not found."));
            return 0;
        }
        try {
            // The whole file is read into memory on each call even though only the tail is shown,
            // so the cost grows with the size of the log.
            List<String> allLines = Files.readAllLines(logPath);
            List<String> filtered;
            if (playerFilter != null) {
                filtered = new ArrayList<>();
                // Both the filter and each line are lowercased, so the match ignores case. The
                // last test accepts the name anywhere in the line, so it alone decides the result:
                // "bob" also matches lines that mention "bobby".
                String lowerFilter = playerFilter.toLowerCase();
                for (String line : allLines) {
                    // Match on "name" field for connect/disconnect, or any field containing the player name
                    if (line.toLowerCase().contains("\"name\":\"" + lowerFilter + "\"") ||
                        line.toLowerCase().contains("\"player\":\"" + lowerFilter + "\"") ||
                        line.toLowerCase().contains(lowerFilter)) {
                        filtered.add(line);
                    }
                }
            } else {
                filtered = allLines;
            }
            int start = Math.max(0, filtered.size() - MAX_LINES);
            List<String> tail = filtered.subList(start, filtered.size());
            // An empty tail means either an empty file or no filter match; the message depends on
            // whether a filter was given, and the command returns 0.
            if (tail.isEmpty()) {
                String msg = playerFilter != null
                    ? "[Huorn] No audit entries found for player '" + playerFilter + "'."
                    : "[Huorn] Audit log is empty.";
                source.method_9226(() -> class_2561.method_43470(msg), false);
                return 0;
            }
            String header = playerFilter != null
                ? "[Huorn] Last " + tail.size() + " audit entries for '" + playerFilter + "':"
                : "[Huorn] Last " + tail.size() + " audit entries:";
            source.method_9226(() -> class_2561.method_43470(header).method_27692(class_124.field_1065), false);
            for (String line : tail) {
                class_2561 formatted = formatAuditLine(line);
                source.method_9226(() -> formatted, false);
            }
            // The number of entries shown becomes the command result.
            return tail.size();
        } catch (IOException e) {
            // A read failure is reported to the caller as an error message instead of propagating.
            source.method_9213(class_2561.method_43470("[Huorn] Failed to read audit log: " + e.getMessage()));
            return 0;
        }
    }

    private static class_2561 formatAuditLine(String jsonLine) {
        String timestamp = extractJsonValue(jsonLine, "ts");
        String event = extractJsonValue(jsonLine, "event");
        String name = extractJsonValue(jsonLine, "name");
        String backend = extractJsonValue(jsonLine, "backend");
        String location = extractJsonValue(jsonLine, "location");

        class_5250 line = class_2561.method_43470("  ");
        // Each part is appended only if its field was found, so lines that lack fields or don't
        // have the expected shape render shorter, possibly as indentation alone.
        if (timestamp != null) {
            // Show the time-of-day part of the timestamp
            String timeDisplay = timestamp.length() > 11 ? timestamp.substring(11, Math.min(19, timestamp.length())) : timestamp;
            line.method_10852(class_2561.method_43470("[" + timeDisplay + "] ").method_27692(class_124.field_1080));
        }
        if (event != null) {
            class_124 eventColor = switch (event) {
                case "CONNECT" -> class_124.field_1060;
                case "DISCONNECT" -> class_124.field_1061;
                case "COMMAND" -> class_124.field_1054;
                case "BLOCKED" -> class_124.field_1079;
                case "BACKEND_ERROR" -> class_124.field_1061;
                case "IDLE_TIMEOUT" -> class_124.field_1065;
                // Any event name not listed falls back to the default formatting.
                default -> class_124.field_1068;
            };
            line.method_10852(class_2561.method_43470(event + " ").method_27695(eventColor, class_124.field_1067));
        }
        if (name != null) {
            line.method_10852(class_2561.method_43470(name + " ").method_27692(class_124.field_1075));
        }
        if (backend != null) {
            line.method_10852(class_2561.method_43470("[" + backend + "] ").method_27692(class_124.field_1068));
        }
        if (location != null) {
            line.method_10852(class_2561.method_43470("@ " + location).method_27692(class_124.field_1080));
        }
        return line;
    }

    /**
     * Simple JSON value extractor. Finds "key":"value" and returns value.
     */
    private static String extractJsonValue(String json, String key) {
        // The key is wrapped in quotes and followed by a colon and an opening quote with no
        // whitespace allowed, so only compactly written string values match; numbers, booleans and
        // nulls return null.
        String pattern = "\"" + key + "\":\"";
        int start = json.indexOf(pattern);
        if (start < 0) return null;
        start += pattern.length();
        // The value ends at the next quote character, so an escaped quote inside the value cuts it
        // short; only the first occurrence of the key is used.
        int end = json.indexOf("\"", start);
        if (end < 0) return null;
        return json.substring(start, end);
    }
}
