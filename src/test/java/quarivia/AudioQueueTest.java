package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AudioQueueTest
{
	static AudioQueue queue(AppCore engine, int count)
	{
		AudioQueue q = new AudioQueue(engine, AudioQueue.PLAY_DECODE);
		for (int i = 0; i < count; i++)
		{
			AudioPacket pk = new AudioPacket();
			pk.data = new byte[160];
			pk.length = 160;
			pk.timestamp = i;
			q.addPacket(pk);
		}
		return q;
	}

	@Test
	void overflowDropsTheOldestAndKeepsTheRest()
	{
		AppCore engine = new AppCore();
		engine.logLevel = 1;
		engine.maxQueueSize = 30;
		// over the maximum: a third (13 of 40) goes, the queue is not reset
		AudioQueue q = queue(engine, 40);
		assertNull(q.nextPacket());
		assertEquals(27, q.packetCount());
		assertEquals(13, q.nextPacket().timestamp);
		// a scheduled drop keeping 4 of 10
		q = queue(engine, 10);
		q.scheduleDrop(4, 0);
		assertNull(q.nextPacket());
		assertEquals(4, q.packetCount());
		assertEquals(6, q.nextPacket().timestamp);
		// beyond twice the maximum nothing more is taken
		q = queue(engine, 61);
		assertFalse(q.addPacket(q.nextPacket()));
	}
}
