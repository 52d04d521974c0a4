/*
 * Keeps a clock offset that makes local time read as server time. updateTimeDiff parses the
 * server's GMT time text and stores its distance from SystemClock.elapsedRealtime. It passes that
 * offset to CGGameEventUtil and posts the values as a log through CGGameCoreProtocol when that
 * service is registered. The timestamp and string getters add the offset to the elapsed-realtime
 * clock, or use System.currentTimeMillis while it is 0. The zone variants hold the same offset as
 * the plain ones.
 */
package com.alibaba.cloudgame.plugin;

import android.os.SystemClock;

import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.service.ZennoRioService;
import com.alibaba.cloudgame.service.event.CGGameEventUtil;
import com.alibaba.cloudgame.service.protocol.CGGameCoreProtocol;
import com.alibaba.cloudgame.service.protocol.CGTimestampProtocol;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;

/**
 * 时间戳  提供本地真实时间
 */
public class CGTimestampAdapter implements CGTimestampProtocol {

    private final String TAG = "CGTimestampAdapter";
    /**
     * The Z is a quoted literal, so it is matched as text and not read as a zone; the GMT zone set
     * on each formatter is what makes the times UTC.
     */
    private final String RFC_3339_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Zero doubles as not synced: the getters switch to wall-clock time when they see 0, so an
     * offset that is exactly 0 is treated the same way.
     */
    private long timestampDiff = 0L;
    private long timestampDiffZone = 0L;

    public CGTimestampAdapter() {
    }

    @Override
    public void updateTimeDiff(String timeStr) {
        long localTimestamp = SystemClock.elapsedRealtime();
        // The time is read in GMT once, so both offsets are the same. A parse failure returns 0,
        // which leaves the offset at 0, not synced.
        long serverTimestamp = getTimestampFromTimeStr(timeStr);

        // elapsedRealtime counts from boot, so the offset is large. A server time of
        // 1,000,000,000,000 ms with 50,000 ms since boot gives 999,999,950,000, and adding that to
        // a later elapsedRealtime yields server time. This base keeps counting through sleep and
        // ignores changes to the device clock.
        timestampDiff = serverTimestamp == 0L ? 0L : serverTimestamp - localTimestamp;
        timestampDiffZone = timestampDiff;

        CGGameEventUtil.setTimestampOffset(timestampDiff);

        String serverTimeStr = getTimeStrFromTimestamp(getTimestamp());
        String serverTimeStrZone = getTimeStrFromTimestamp(getTimestampWithZone());

        LogUtil.e(TAG, "updateTimestamp, localTime:" + localTimestamp + ", serverTimestamp" + timeStr + ", timestampDiff:" + timestampDiff + ", timestampDiffZone:" + timestampDiffZone + "serverTimeStr:" + serverTimeStr + ", serverTimeStrZone:" + serverTimeStrZone);

        // 上报埋点信息
        Map<String, Object> params = new HashMap<>();
        params.put("localTime", localTimestamp);
        params.put("serverTimestamp", serverTimestamp);
        params.put("timestampDiff", timestampDiff);
        params.put("timestampDiffZone", timestampDiffZone);
        params.put("serverTimeStr", serverTimeStr);
        params.put("serverTimeStrZone", serverTimeStrZone);
        // Without a registered CGGameCoreProtocol the log is skipped, while the offset stays
        // updated.
        CGGameCoreProtocol protocol = ZennoRioService.getService(CGGameCoreProtocol.class);
        if (protocol != null) {
            protocol.postJsLogToJS("deviationTime", "http", params);
        }
    }

    @Override
    public long getTimestampDiff() {
        return timestampDiff;
    }

    public long getTimestamp() {
        if (timestampDiff == 0L) {
            return System.currentTimeMillis();
        }

        return SystemClock.elapsedRealtime() + timestampDiff;
    }

    public long getTimestampWithZone() {
        if (timestampDiffZone == 0L) {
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
     * A new formatter is built per call. Text in another shape, such as one with fractional
     * seconds or a numeric offset instead of Z, fails to parse, and 0 is returned.
     */
    private long getTimestampFromTimeStr(String str) {
        SimpleDateFormat format = new SimpleDateFormat(RFC_3339_FORMAT, Locale.US);
        format.setTimeZone(new SimpleTimeZone(0, "GMT"));

        try {
            return format.parse(str).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return 0L;
    }

    private String getTimeStrFromTimestamp(long timestamp) {
        // Formats in GMT, so the literal Z is true and a synced timestamp gives back the server's
        // text.
        SimpleDateFormat format = new SimpleDateFormat(RFC_3339_FORMAT, Locale.US);
        format.setTimeZone(new SimpleTimeZone(0, "GMT"));
        return format.format(new Date(timestamp));
    }

}
