/*
 * Calibrates local time against a server clock and formats it as second-precision UTC strings.
 * updateTimeDiff parses the server string and stores its offset from SystemClock.elapsedRealtime.
 * It then pushes that offset to BaseCGAnalyticsService and reports a monitor event. getTimestamp
 * and getTimeStr later add the stored offset to elapsedRealtime, which is not affected by
 * wall-clock changes. Until a valid server time arrives the offset is 0, and the wall clock is
 * used instead.
 */
package com.alibaba.zennorio.plugin;

import android.os.SystemClock;

import com.alibaba.zennorio.base.analytics.BaseCGAnalyticsService;
import com.alibaba.zennorio.base.utils.LogUtil;
import com.alibaba.zennorio.service.event.CGGameEventUtil;
import com.alibaba.zennorio.service.protocol.CGTimestampProtocol;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;

public class CGTimestampAdapter implements CGTimestampProtocol {
    private final String TAG = "CGTimestampAdapter";
    private final String RFC_3339_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private long timestampDiff = 0;
    private long timestampDiffZone = 0;

    @Override
    public void updateTimeDiff(String timestamp, String bizId) {
        // Read before parsing, so the offset pairs the server time with the moment the call began.
        // Example: elapsedRealtime 200 and a server time of 1,000,000 ms give an offset of
        // 999,800. When elapsedRealtime later reads 500, getTimestamp returns 1,000,300.
        long localTime = SystemClock.elapsedRealtime();
        long serverTimestamp = getTimestampFromTimeStr(timestamp);
        // A time that does not parse (0) leaves the clock uncalibrated. The server time is read in
        // GMT once, so both offsets are the same.
        timestampDiff = serverTimestamp == 0 ? 0 : serverTimestamp - localTime;
        timestampDiffZone = timestampDiff;
        BaseCGAnalyticsService.setTimestampOffset(timestampDiff);
        String serverTimeStr = getTimeStr();
        String serverTimeStrZone = getTimeStrWithZone();
        LogUtil.e(TAG, "updateTimestamp, localTime:" + localTime + ", serverTimestamp" + timestamp + ", timestampDiff:" + timestampDiff + ", timestampDiffZone:" + timestampDiffZone + "serverTimeStr:" + serverTimeStr + ", serverTimeStrZone:" + serverTimeStrZone + " bizId=" + bizId);
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("localTime", localTime);
        eventMap.put("serverTimestamp", serverTimestamp);
        eventMap.put("timestampDiff", timestampDiff);
        eventMap.put("timestampDiffZone", timestampDiffZone);
        eventMap.put("serverTimeStr", serverTimeStr);
        eventMap.put("serverTimeStrZone", serverTimeStrZone);
        eventMap.put("event", "updateTimeDiff");
        CGGameEventUtil.reportMonitorEventAllBizId("deviationTime", "http", null, null, null, null, eventMap, bizId);
    }

    @Override
    public long getTimestampDiff() {
        return timestampDiff;
    }

    /**
     * An offset of exactly 0 counts as uncalibrated and returns System.currentTimeMillis()
     * unchanged.
     */
    public long getTimestamp() {
        if (timestampDiff == 0) {
            return System.currentTimeMillis();
        }
        return SystemClock.elapsedRealtime() + timestampDiff;
    }

    public long getTimestampWithZone() {
        if (timestampDiffZone == 0) {
            return System.currentTimeMillis();
        }
        return SystemClock.elapsedRealtime() + timestampDiffZone;
    }

    @Override
    public String getTimeStr() {
        return getTimeStrFromTimestamp(getTimestamp());
    }

    public String getTimeStrWithZone() {
        return getTimeStrFromTimestamp(getTimestampWithZone());
    }

    /**
     * Parses the pattern as GMT, with the trailing Z matched as a literal character rather than as
     * a zone. A string that does not match the pattern is caught and yields 0.
     */
    private long getTimestampFromTimeStr(String timeStr) {
        SimpleDateFormat sdf = new SimpleDateFormat(RFC_3339_FORMAT, Locale.US);
        //设置时区为GMT
        sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
        long timeStamp = 0;
        try {
            Date date = sdf.parse(timeStr);
            timeStamp = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeStamp;
    }

    /**
     * The pattern has no milliseconds, so the output is truncated to the whole second.
     */
    private String getTimeStrFromTimestamp(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat(RFC_3339_FORMAT, Locale.US);
        //设置时区为GMT
        sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
        return sdf.format(new Date(timestamp));
    }
}
