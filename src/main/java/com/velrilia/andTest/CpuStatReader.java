/*
 * Reads per-core clock data from cpufreq. init caches each core's limits in static arrays, and
 * readSamples takes a time_in_state snapshot. computeDeltas subtracts an earlier snapshot from a
 * later one, and summarize turns the differences into a time-weighted average. Callers pass two
 * snapshots of the same core, the newer one first.
 */
package com.velrilia.andTest;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-core clock from cpufreq: time_in_state lines "freqKHz timeIn10ms", and scaling_cur_freq.
 */
public class CpuStatReader {
    static int[] minFreqs = new int[10];
    static int[] maxFreqs = new int[10];

    static class Sample {
        int freq;
        long time;

        Sample(int freq, long time) {
            this.freq = freq;
            this.time = time;
        }
    }

    static class Result {
        int averageKhz;
        long elapsedMs;
    }

    public CpuStatReader() {
    }

    private static String path(int core, String name) {
        return "/sys/devices/system/cpu/cpu" + core + "/cpufreq/" + name;
    }

    /**
     * Only the first line is parsed; a missing file, an empty file or non-numeric text all give
     * -99999.
     */
    private static int readInt(String file) {
        try {
            return Integer.parseInt(DeviceUtils.readLines(file).get(0).trim());
        } catch (Exception e) {
        }
        return DeviceUtils.UNKNOWN;
    }

    /** Fills minFreqs and maxFreqs (MHz) of the first ten cores; 0 where unreadable. */
    public void init(Context context) {
        for (int i = 0; i < 10; i++) {
            int min = readInt(path(i, "cpuinfo_min_freq"));
            int max = readInt(path(i, "cpuinfo_max_freq"));
            // The files give kHz and the arrays hold MHz, so 1800000 becomes 1800. A failed read,
            // -99999, is not positive and gives 0.
            minFreqs[i] = (min > 0) ? min / 1000 : 0;
            maxFreqs[i] = (max > 0) ? max / 1000 : 0;
        }
    }

    /** The core's time_in_state; empty when it cannot be read (for example an offline core). */
    public List<Sample> readSamples(int core) {
        List<Sample> list = new ArrayList<>();
        try {
            // A parse error ends the loop, so the samples already added are returned and the rest
            // of the file is dropped. Lines with fewer than two fields are skipped.
            for (String line : DeviceUtils.readLines(path(core, "stats/time_in_state"))) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length >= 2) {
                    list.add(new Sample(Integer.parseInt(parts[0]), Long.parseLong(parts[1])));
                }
            }
        } catch (Exception e) {
        }
        return list;
    }

    /** Time spent at each frequency between the two readings; frequencies missing before are left out. */
    public List<Sample> computeDeltas(List<Sample> now, List<Sample> before) {
        List<Sample> deltas = new ArrayList<>();
        for (Sample n : now) {
            for (Sample b : before) {
                if (b.freq == n.freq) {
                    // A counter that went backwards between readings gives 0 rather than a
                    // negative time.
                    deltas.add(new Sample(n.freq, Math.max(0L, n.time - b.time)));
                    break;
                }
            }
        }
        return deltas;
    }

    /** Time-weighted average frequency (kHz), and the time covered; null when no samples. */
    public Result summarize(List<Sample> samples) {
        if ((samples == null) || samples.isEmpty()) {
            return null;
        }
        long total = 0;
        long weighted = 0;
        for (Sample s : samples) {
            total += s.time;
            weighted += (long) s.freq * s.time;
        }
        Result result = new Result();
        // Example: samples (1000000, 30) and (2000000, 10) give total 40 and weighted 50000000, so
        // averageKhz is 1250000 and elapsedMs is 400, each time unit being 10 ms.
        result.averageKhz = (total > 0) ? (int) (weighted / total) : 0;
        result.elapsedMs = total * 10L;
        return result;
    }

    /** The core's current clock in kHz, -99999 when unknown. */
    public int coreFrequency(int core) {
        return readInt(path(core, "scaling_cur_freq"));
    }
}
