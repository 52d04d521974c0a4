/*
 * Helpers shared by the plugin tests. request builds a CGHttpRequest from flat key/value pairs.
 * send and await poll for a result while advancing the main looper in 10 ms steps, and both give
 * up after 1000 rounds, about ten seconds, with an AssertionError. recordReports installs a
 * CGPaasUTProtocol that collects tracked event args; it stays in the static ZennoRioService
 * registry until a test registers null, which the test classes do in @After.
 */
package com.alibaba.zennorio.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.zennorio.service.ZennoRioService;
import com.alibaba.zennorio.service.model.CGHttpRequest;
import com.alibaba.zennorio.service.model.CGHttpResponse;
import com.alibaba.zennorio.service.protocol.CGHttpRequestProtocol;
import com.alibaba.zennorio.service.protocol.CGPaasUTProtocol;

import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part in tests: builds requests, sends them and waits for the answer while the
 * main looper (where retries are posted) runs.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * keyValues alternate key then value: request(d, "GET", "api", "a", "1", "b", "2") gives
     * parameters {a=1, b=2}. An odd count makes keyValues[i + 1] run past the end and throw
     * ArrayIndexOutOfBoundsException.
     */
    public static CGHttpRequest request(String domain, String method, String api, String... keyValues) {
        CGHttpRequest request = new CGHttpRequest();
        request.domain = domain;
        request.method = method;
        request.apiName = api;
        Map<String, Object> parameters = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            parameters.put(keyValues[i], keyValues[i + 1]);
        }
        request.parameters = parameters;
        return request;
    }

    public static CGHttpResponse send(CGHttpRequestProtocol adapter, CGHttpRequest request) throws InterruptedException {
        // A blocking queue lets the callback hand the response to this thread, whichever thread
        // the callback runs on.
        BlockingQueue<CGHttpResponse> responses = new LinkedBlockingQueue<>();
        adapter.asyncRequest(request, responses::add);
        // Each round waits up to 10 ms for a response, then advances the main looper by 10 ms so
        // retries posted with a delay can fire. The 1000 rounds cap the wait near 10 s of real
        // time and 10 s of looper time.
        for (int i = 0; i < 1000; i++) {
            CGHttpResponse response = responses.poll(10, TimeUnit.MILLISECONDS);
            if (response != null) {
                return response;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        throw new AssertionError("no response for " + request.apiName);
    }

    /** Waits until a log line of the tag contains the text, and returns it. */
    public static String awaitLog(String tag, String text) throws InterruptedException {
        // A one-slot array lets the lambda pass the matching message out, since a lambda can only
        // read effectively final locals.
        String[] found = new String[1];
        await(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.contains(text)) {
                    found[0] = item.msg;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each pause, so one that is already true returns at once
        // without idling the looper.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // It is tested once more after the loop, so a condition that turns true during the last
        // idle still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    /** Registers a tracking service that keeps each report, with the given normal args. */
    public static void recordReports(List<Map<String, Object>> reports, Map<String, String> normalArgs) {
        ZennoRioService.registerService(CGPaasUTProtocol.class, new CGPaasUTProtocol() {
            @Override
            public Map<String, String> getNormalArgs(int type) {
                // The same map is returned whatever the type.
                return normalArgs;
            }

            @Override
            public void trackCustomEvent(String page, int eventId, String arg1, String arg2, String arg3, Map<String, Object> args, String appKey) {
                // Only the args map is kept; page, event id, arg1 to arg3 and appKey are dropped.
                reports.add(args);
            }
        });
    }
}
