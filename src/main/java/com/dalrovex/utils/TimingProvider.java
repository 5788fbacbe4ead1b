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

	public synchronized void setTimeout(final int ms, final TimerTask cf) {
		
		// One Timer is created on first use and shared by both overloads. All tasks run on its
		// single thread, so a slow task delays the rest.
		if(timer == null)
			timer	= new Timer();
		
		timer.schedule(cf, ms);

	}

	public void setTimeout(final int ms, final TimerTask cf, final Timer timer) {
		timer.schedule(cf, ms);
	}

	public synchronized void setInterval(final int delay, final int ms, final TimerTask cf) {
		
		if(timer == null)
			timer	= new Timer();
		
		timer.scheduleAtFixedRate(cf, delay, ms);
	}

	public void setInterval(final int delay, final int ms, final TimerTask cf, final Timer timer) {
		timer.scheduleAtFixedRate(cf, delay, ms);
	}

	/**
	 * Only the task is cancelled, and a cancelled TimerTask cannot be scheduled again.
	 */
	public void unsetTimerTask(TimerTask cf) {
		cf.cancel();
	}

}
