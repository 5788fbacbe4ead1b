/*
 * Shared timing service. getInstance lazily creates a default, which setTimingProvider can
 * replace. It returns wall-clock milliseconds and schedules TimerTasks either on one shared Timer
 * created on first use or on a Timer the caller supplies.
 */
package com.dalrovex.utils;

import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.Timer;
import java.util.TimerTask;

public class TimingProvider {
	private static TimingProvider			instance = null;
	private volatile Timer					timer = null;
    private static final Logger     		logger = LoggerFactory.getLogger(TimingProvider.class);

    public static TimingProvider getInstance() {
		if(instance == null)
			instance = new TimingProvider();
		return instance;
	}
	public static void setTimingProvider(TimingProvider newInstance) {
		instance = newInstance;
	}
	public  long getTime() { return System.currentTimeMillis(); }

	/**
	 * The method is synchronized so that concurrent first calls do not each create their own Timer
	 * on the shared field.
	 */
	public synchronized void setTimeout(final int ms, final TimerTask task) {
		
		if(timer == null)
			timer	= new Timer();
		
		timer.schedule(task, ms);

	}

	public void setTimeout(final int ms, final TimerTask task, final Timer timer) {
		timer.schedule(task, ms);
	}

	public synchronized void setInterval(final int delay, final int ms, final TimerTask task) {
		
		if(timer == null)
			timer	= new Timer();
		
		// At fixed rate, the first run comes after delay ms and later runs are every ms
		// milliseconds.
		timer.scheduleAtFixedRate(task, delay, ms);
	}

	public void setInterval(final int delay, final int ms, final TimerTask task, final Timer timer) {
		timer.scheduleAtFixedRate(task, delay, ms);
	}

	public void unsetTimerTask(TimerTask task) {
		// Only the task is cancelled; the Timer it was scheduled on keeps running.
		task.cancel();
	}

}
