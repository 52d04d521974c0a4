/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the host's build flags.
 */
package com.alibaba.zennorio.service;

public final class BuildConfig {
    public static final boolean MOCK_TEST = true;
    public static final boolean HTTP_DEGRADE = false;
}
