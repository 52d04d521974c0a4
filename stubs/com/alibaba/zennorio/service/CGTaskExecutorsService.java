/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the host's task thread.
 */
package com.alibaba.zennorio.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CGTaskExecutorsService {

    private static final CGTaskExecutorsService INSTANCE = new CGTaskExecutorsService();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static CGTaskExecutorsService getInstance() {
        return INSTANCE;
    }

    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }
}
