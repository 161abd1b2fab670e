/*
 * Gives the app a view of CPU frequencies, governors and core state by building paths under the
 * sysfs cpu folder. Reads take cpu0 as the reference for all cores and turn missing or unreadable
 * values into an empty string, an empty array or 0. Writes put one echo per core into a single
 * asynchronous root batch. getCoreCount counts the cpuN folders and bounds every write, so core
 * numbers run from 0 to the count minus one.
 */
package com.jalbelio.hebfpro.util;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the CPU's files under /sys/devices/system/cpu. Reads fall back to the root
 * shell for files the app cannot read; writes go through the root shell. Frequencies are in kHz.
 */
public final class CpuInfo {
    private static final String CPU_DIR = "/sys/devices/system/cpu";

    private CpuInfo() {
    }

    private static String read(String path) {
        // A missing file gives the default ""; trim removes the newline that sysfs values end
        // with.
        return FileUtils.readPathOrDefault(path, "").trim();
    }

    private static int readInt(String path) {
        try {
            // "1804800" gives 1804800, while "" or any non-numeric text gives 0.
            return Integer.parseInt(read(path));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String cpufreq(int core, String name) {
        // For example, core 2 and "scaling_max_freq" give
        // /sys/devices/system/cpu/cpu2/cpufreq/scaling_max_freq.
        return CPU_DIR + "/cpu" + core + "/cpufreq/" + name;
    }

    private static String[] readList(String path) {
        String list = read(path);
        // Empty content gives an empty array rather than one empty entry. Splitting on any run of
        // whitespace turns "300000  600000" into two entries.
        return list.isEmpty() ? new String[0] : list.split("\\s+");
    }

    private static void writeAllCores(String name, String value) {
        List<String> commands = new ArrayList<>();
        // getCoreCount is called on each pass of the loop. The value sits inside quotes in the
        // shell text, so a value containing a space stays one word.
        for (int core = 0; core < getCoreCount(); core++) {
            commands.add("echo \"" + value + "\" > " + cpufreq(core, name));
        }
        ShellUtils.runAllAsync(commands);
    }

    public static int getCoreCount() {
        // The pattern keeps cpu0, cpu1 and so on, but not cpufreq or cpuidle. If the folder cannot
        // be listed, or nothing matches, the JVM's processor count is used instead.
        File[] cores = new File(CPU_DIR).listFiles((dir, name) -> name.matches("cpu\\d+"));
        return cores == null || cores.length == 0 ? Runtime.getRuntime().availableProcessors() : cores.length;
    }

    public static String getGovernor() {
        // Only cpu0 is read; setGovernor writes the same value to every core.
        return read(cpufreq(0, "scaling_governor"));
    }

    public static void setGovernor(String governor) {
        writeAllCores("scaling_governor", governor);
    }

    public static String[] getGovernors() {
        return readList(cpufreq(0, "scaling_available_governors"));
    }

    public static String[] getFrequencies() {
        return readList(cpufreq(0, "scaling_available_frequencies"));
    }

    public static int getMinFrequency() {
        return readInt(cpufreq(0, "scaling_min_freq"));
    }

    public static int getMaxFrequency() {
        return readInt(cpufreq(0, "scaling_max_freq"));
    }

    public static void setMinFreq(String frequency) {
        writeAllCores("scaling_min_freq", frequency);
    }

    public static void setMaxFreq(String frequency) {
        writeAllCores("scaling_max_freq", frequency);
    }

    public static int getCurrentFrequency(int core) {
        return readInt(cpufreq(core, "scaling_cur_freq"));
    }

    /**
     * A core without an "online" file (usually cpu0) cannot be taken offline, so it is online.
     */
    public static boolean isCoreOnline(int core) {
        File online = new File(CPU_DIR + "/cpu" + core + "/online");
        // An existing file that reads anything but "1", including "" when it cannot be read,
        // counts as offline.
        return !online.exists() || read(online.toString()).equals("1");
    }

    public static void setCoreOnline(boolean online, int core) {
        // Unlike writeAllCores, this writes one core only, and the value is not quoted.
        ShellUtils.runAsync("echo " + (online ? 1 : 0) + " > " + CPU_DIR + "/cpu" + core + "/online");
    }

    /**
     * The governor's tunables live in the shared cpufreq folder or in each policy's folder;
     * null when the governor has none.
     */
    public static File getTunablesDir(String governor) {
        if (governor == null || governor.isEmpty()) return null;
        // The shared folder is checked first and wins over cpu0's folder. For example,
        // "interactive" looks in cpufreq/interactive, then in cpu0/cpufreq/interactive.
        File shared = new File(CPU_DIR + "/cpufreq/" + governor);
        if (shared.isDirectory()) return shared;
        File perCore = new File(CPU_DIR + "/cpu0/cpufreq/" + governor);
        return perCore.isDirectory() ? perCore : null;
    }

    /**
     * SoC hardware names, as /proc/cpuinfo's "Hardware" line gives them, and their platforms.
     */
    public static Map<String, String> getHardwarePlatforms() {
        // A new LinkedHashMap is built on each call and keeps insertion order, so callers may
        // change their copy.
        Map<String, String> platforms = new LinkedHashMap<>();
        platforms.put("msm8916", "Qualcomm Snapdragon 410");
        platforms.put("msm8974", "Qualcomm Snapdragon 800");
        platforms.put("msm8996", "Qualcomm Snapdragon 820");
        platforms.put("msm8998", "Qualcomm Snapdragon 835");
        platforms.put("sdm845", "Qualcomm Snapdragon 845");
        platforms.put("mt6737", "MediaTek MT6737");
        platforms.put("mt6755", "MediaTek Helio P10");
        platforms.put("exynos7870", "Samsung Exynos 7870");
        platforms.put("exynos8890", "Samsung Exynos 8890");
        platforms.put("kirin960", "HiSilicon Kirin 960");
        return platforms;
    }
}
