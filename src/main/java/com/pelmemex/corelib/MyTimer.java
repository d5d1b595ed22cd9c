/*
 * Every MyTimer instance shares one static daemon Timer. Its single thread runs all scheduled
 * tasks in turn, and it does not keep the process alive.
 */
package com.pelmemex.corelib;

import java.util.Timer;
import java.util.TimerTask;

public class MyTimer {
    private static final Timer _timer = new Timer(true);

    // 延迟 delay 毫秒后执行一次
    public void scheduleTask(TimerTask task, long delay) {
        _timer.schedule(task, delay);
    }
}
