/*
 * Drives the registered CGTimestampProtocol. After updateTimeDiff with a server time, the
 * adapter's clock should read that time and move on with the device clock, and its offset should
 * match BaseCGAnalyticsService's. An unparsable time should leave the offset at zero.
 */
package com.alibaba.zennorio.plugin;

import static com.alibaba.zennorio.plugin.TestSupport.awaitLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.alibaba.zennorio.base.analytics.BaseCGAnalyticsService;
import com.alibaba.zennorio.service.ZennoRioService;
import com.alibaba.zennorio.service.event.CGGameEventUtil;
import com.alibaba.zennorio.service.protocol.CGTimestampProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TimestampTest {

    @Test
    public void timeFollowsTheServerAfterAnUpdate() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A fixed zone other than UTC makes the run the same on every machine, and would show a
        // result that ignored the Z offset.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            CGTimestampProtocol time = ZennoRioService.getService(CGTimestampProtocol.class);
            time.updateTimeDiff("2030-01-01T00:00:00Z", "biz-time");
            assertEquals("2030-01-01T00:00:00Z", time.getTimeStr());
            // 1893456000000 ms is 21915 days since the epoch (60 years with 15 leap days), which
            // is 2030-01-01T00:00:00Z.
            assertEquals(1893456000000L, ((CGTimestampAdapter) time).getTimestamp());
            assertEquals(time.getTimestampDiff(), BaseCGAnalyticsService.getTimestampOffset());
            // Under Robolectric this advances the emulated clock instead of waiting, so the
            // expected string is exactly five seconds later.
            SystemClock.sleep(5000);
            assertEquals("2030-01-01T00:00:05Z", time.getTimeStr());
            awaitLog(CGGameEventUtil.TAG, "biz-time deviationTime/http");
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void anUnparsableTimeLeavesTheClockUncalibrated() {
        CGTimestampAdapter time = (CGTimestampAdapter) ZennoRioService.getService(CGTimestampProtocol.class);
        time.updateTimeDiff("not a time", "biz-time");
        assertEquals(0, time.getTimestampDiff());
        // Without calibration getTimestamp should follow the device clock; the one-minute bound
        // leaves room for a slow run.
        assertTrue(Math.abs(System.currentTimeMillis() - time.getTimestamp()) < 60_000);
    }
}
