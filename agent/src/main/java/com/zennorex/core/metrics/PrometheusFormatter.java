/*
 * Renders MetricsSnapshot lists as Prometheus text exposition lines, one sample line per snapshot.
 * Each line's name has dots and hyphens replaced by underscores, plus a unit suffix guessed from
 * keywords. Its labels are the agent id followed by the snapshot's tags. A # TYPE header is
 * written whenever the derived name differs from the previous line's, so only adjacent same-named
 * snapshots share one.
 */
package com.zennorex.core.metrics;

import com.zennorex.common.model.MetricsSnapshot;

import java.util.List;
import java.util.Map;

public class PrometheusFormatter {

    public static String format(List<MetricsSnapshot> snapshots, String instanceId) {
        StringBuilder sb = new StringBuilder();
        String prevName = null;

        for (MetricsSnapshot s : snapshots) {
            String promName = toPrometheusName(s.getMetricName());
            String type = guessType(s.getMetricName());
            String unit = guessSuffix(s.getMetricName());
            String fullName = promName + unit;

            // Only the previous line is compared. For input names A, A, B, A, headers are written
            // for A, then B, then A again.
            if (!fullName.equals(prevName)) {
                sb.append("# TYPE ").append(fullName).append(' ').append(type).append('\n');
                prevName = fullName;
            }

            sb.append(fullName);
            sb.append(formatLabels(s.getTags(), instanceId));
            sb.append(' ');
            sb.append(formatValue(s.getMetricValue()));
            sb.append('\n');
        }
        return sb.toString();
    }

    private static String toPrometheusName(String name) {
        return name.replace('.', '_').replace('-', '_');
    }

    private static String guessType(String name) {
        // Case-sensitive substring checks. zennorex.chunks.exported.count contains count and is
        // typed counter; jvm.memory.used.value matches none and is typed gauge.
        if (name.contains("count") || name.contains("Total") || name.contains("Completed") || name.contains("Failed")) {
            return "counter";
        }
        return "gauge";
    }

    private static String guessSuffix(String name) {
        // The first matching rule wins, so jvm.memory.used.value becomes
        // jvm_memory_used_value_bytes.
        if (name.contains("memory") || name.contains("heap")) return "_bytes";
        if (name.contains("time") || name.contains("duration") || name.contains("uptime")) return "_milliseconds";
        if (name.contains("cpu")) return "_ratio";
        return "";
    }

    private static String formatLabels(Map<String, String> tags, String instanceId) {
        StringBuilder sb = new StringBuilder();
        sb.append("{agent=\"").append(escape(instanceId)).append('"');
        if (tags != null) {
            for (Map.Entry<String, String> e : tags.entrySet()) {
                sb.append(',').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
            }
        }
        sb.append('}');
        return sb.toString();
    }

    private static String escape(String value) {
        // Backslashes are escaped first, so the backslashes added for quotes and newlines are not
        // escaped a second time.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    private static String formatValue(double value) {
        // Whole values print without a decimal point, so 42.0 becomes 42 and 0.5 stays 0.5. NaN,
        // infinities and values beyond the long range fail the comparison and fall through to
        // Double.toString.
        if (value == (long) value) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }
}
