/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the host's background executor for monitor work.
 */
package com.alibaba.zennorio.service.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DetectExecutor {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static void asynExecute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
