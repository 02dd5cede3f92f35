/*
 * Runs background work on two static pools. A fixed pool sized to the processor count takes
 * network tasks, and a single-thread pool takes UDP tasks; closeUdp shuts that pool down and udp
 * recreates it when needed.
 */
package com.tellelia.app.util;

import com.tellelia.net.BaseNet;
import com.tellelia.net.CallBack;
import com.tellelia.net.SerNet;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class T {
	private static final ExecutorService netSer = Executors
			.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

	private static ExecutorService udpSer = Executors.newFixedThreadPool(1);

	public static void net(Runnable runnable) {
		netSer.execute(runnable);
	}

	public static void net(BaseNet runnable) {
		netSer.execute(runnable);
	}

	public static void net(byte[] buffer,int soTimeout, CallBack cb) {
		netSer.execute(new SerNet(buffer, soTimeout, cb));
	}

	public static void closeUdp() {
		if (!udpSer.isShutdown()) {
			udpSer.shutdownNow();
		}
	}

	public static void udp(Runnable runnable) {
		// Recreating the pool lets udp be used again after closeUdp instead of having the task
		// rejected.
		if (udpSer.isShutdown()) {
			udpSer = Executors.newFixedThreadPool(1);
		}
		udpSer.execute(runnable);
	}
}
