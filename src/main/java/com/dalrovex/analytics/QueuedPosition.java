package com.dalrovex.analytics;

import com.dalrovex.maps.FloorPosition;

/**
 * Simple wrapper to append a timestamp to the positions
 */
final class QueuedPosition {
	FloorPosition position;
	long timestamp;
	
	/**
	 * Timestamp is the TimingProvider time at queueing, sent as "timestamp" with the position.
	 */
	public QueuedPosition(FloorPosition position, long timestamp) {
		this.position = position;
		this.timestamp = timestamp;
	}
}
