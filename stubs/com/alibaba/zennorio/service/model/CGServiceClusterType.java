/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the clusters the host can run in.
 */
package com.alibaba.zennorio.service.model;

public enum CGServiceClusterType {
    CLUSTER_YUANJING,
    CLUSTER_DEFAULT
}
