/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the host's global config: the cluster type it runs in.
 */
package com.alibaba.zennorio.base.global;

import com.alibaba.zennorio.service.model.CGServiceClusterType;

public class CGConfig {

    private static final CGConfig INSTANCE = new CGConfig();

    private CGServiceClusterType serviceClusterType = CGServiceClusterType.CLUSTER_YUANJING;

    public static CGConfig getInstance() {
        return INSTANCE;
    }

    public CGServiceClusterType getServiceClusterType() {
        return serviceClusterType;
    }

    public void setServiceClusterType(CGServiceClusterType type) {
        serviceClusterType = type;
    }
}
