package com.xy.net.call;

import com.xy.net.tcp.Session;
import com.xy.net.tcp.SessionCmd;

import java.util.concurrent.Executor;

/**
 * Stand-in for the game's RPC library, written from its callers: passes received invokes and
 * notifies to the AsyncProcessor, on the executor when one is set.
 */
public class DefaultSessionCmdHandler {
	private AsyncProcessor processor;
	private Executor executor;

	public void setAsyncProcessor(AsyncProcessor processor) {
		this.processor = processor;
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	public void handle(final Session session, final SessionCmd cmd) {
		Runnable task = new Runnable() {
			public void run() {
				processor.process(cmd.invokeId, cmd.serial, session, cmd);
			}
		};
		if (executor != null) {
			executor.execute(task);
		} else {
			task.run();
		}
	}
}
