/*
 * Holds a build id, a version string and a build time, each final and set in the constructor.
 */
package com.dormeria.sdk.core.ndk.model;

public class BuildInfo {
    public final String buildId;
    public final String version;
    public final long buildTime;

    public BuildInfo(String buildId, String version, long buildTime) {
        this.buildId = buildId;
        this.version = version;
        this.buildTime = buildTime;
    }
}
