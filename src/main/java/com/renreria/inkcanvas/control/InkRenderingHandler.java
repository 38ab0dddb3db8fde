/*
 * Runs rendering work on a dedicated looper thread and makes each public request synchronous for
 * its caller. A public method packs its arguments into an Object array, wraps it in a
 * MessageMonitor attached to a pooled message, and then waits on that monitor. handleMessage
 * routes the message by its what code to a private method that unpacks the array, calls the
 * matching abstract hook a subclass supplies, and finishes the monitor to release the waiting
 * caller. Surface destruction is the only request that carries a result back.
 */
package com.renreria.inkcanvas.control;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.renreria.ink.path.PathChunk;
import com.renreria.ink.path.PathUtils;

public abstract class InkRenderingHandler implements Handler.Callback {

	private static final int SURFACE_TEXTURE_AVAILABLE = 0;
	private static final int SURFACE_TEXTURE_DESTROYED = 1;
	private static final int DRAW_PARTIAL_STROKE = 2;
	private static final int CLEAR_STROKES = 3;
	private static final int RESET_STROKE_RENDERER = 4;
	private static final int RENDER_VIEW = 5;
	private static final int BLEND_STROKES = 6;

	private Handler handler;
	/**
	 * Read after getLooper, which waits until the new thread has prepared its looper, so the id
	 * belongs to the running rendering thread.
	 */
	private long threadId;

	public InkRenderingHandler() {
		HandlerThread handlerThread = new HandlerThread("GLRendererThread");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper(), this);
		threadId = handlerThread.getThreadId();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case SURFACE_TEXTURE_AVAILABLE:
				handleSurfaceAvailable((MessageMonitor) msg.obj);
				break;
			case SURFACE_TEXTURE_DESTROYED:
				handleSurfaceDestroyed((MessageMonitor) msg.obj);
				break;
			case DRAW_PARTIAL_STROKE:
				handleDrawStroke((MessageMonitor) msg.obj);
				break;
			case CLEAR_STROKES:
				handleClearStrokes((MessageMonitor) msg.obj);
				break;
			case RESET_STROKE_RENDERER:
				handleResetStrokeRenderer((MessageMonitor) msg.obj);
				break;
			case RENDER_VIEW:
				handleRenderView((MessageMonitor) msg.obj);
				break;
		}
		// Returning true for every code, unknown ones included, marks the message as handled.
		return true;
	}

	/**
	 * Compares kernel thread ids from Process.myTid rather than Java thread ids, matching the
	 * value that HandlerThread.getThreadId reported.
	 */
	private boolean isOnRenderingThread() {
		return this.threadId == android.os.Process.myTid();
	}

	public void handleSurfaceAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		Message msg = createTask(SURFACE_TEXTURE_AVAILABLE, 0);
		Object[] params = {surfaceTexture, width, height};
		sendAndBlock(msg, params);
	}

	private void handleSurfaceAvailable(MessageMonitor monitor) {
		Object[] params = (Object[]) monitor.parameters;
		onSurfaceAvailable((SurfaceTexture) params[0], (Integer) params[1], (Integer) params[2]);
		// The caller stays blocked in await until finish runs, so finish comes after the hook has
		// returned.
		monitor.finish();
	}

	private void handleSurfaceDestroyed(MessageMonitor monitor) {
		Object[] params = (Object[]) monitor.parameters;
		boolean result = onSurfaceDestroyed((SurfaceTexture) params[0]);
		monitor.finish(result);
	}

	public boolean handleSurfaceDestroyed(SurfaceTexture surfaceTexture) {
		Message msg = createTask(SURFACE_TEXTURE_DESTROYED, 0);
		Object[] params = {surfaceTexture};
		// The unboxed value is whatever onSurfaceDestroyed returned on the rendering thread.
		return (Boolean) sendAndBlock(msg, params);
	}

	private void handleDrawStroke(MessageMonitor monitor) {
		Object[] params = (Object[]) monitor.parameters;
		onDrawStroke((PathUtils.Phase) params[0], (PathChunk) params[1], (PathChunk) params[2]);
		monitor.finish();
	}

	public void handleDrawStroke(PathUtils.Phase phase, PathChunk pathChunk, PathChunk preliminaryPathChunk) {
		Message msg = createTask(DRAW_PARTIAL_STROKE, 0);
		Object[] params = {phase, pathChunk, preliminaryPathChunk};
		sendAndBlock(msg, params);
	}

	private void handleClearStrokes(MessageMonitor monitor) {
		onClearStrokes();
		monitor.finish();
	}

	public void handleClearStrokes() {
		Message msg = createTask(CLEAR_STROKES, 0);
		Object[] params = {};
		sendAndBlock(msg, params);
	}

	private void handleResetStrokeRenderer(MessageMonitor monitor) {
		onResetStrokeRenderer();
		monitor.finish();
	}

	public void handleResetStrokeRenderer() {
		Message msg = createTask(RESET_STROKE_RENDERER, 0);
		Object[] params = {};
		sendAndBlock(msg, params);
	}

	private void handleRenderView(MessageMonitor monitor) {
		onRenderView();
        monitor.finish();
	}

	public void handleRenderView() {
		Message msg = createTask(RENDER_VIEW, 0);
		Object[] params = {};
		sendAndBlock(msg, params);
	}

	private Message createTask(int actionId, int arg1) {
		// Every shown caller passes 0 for arg1, and the handler only reads what and obj.
		return this.handler.obtainMessage(actionId, arg1, 0);
	}

	private Object sendAndBlock(Message msg, Object params) {
		MessageMonitor messageMonitor = new MessageMonitor(params);
		msg.obj = messageMonitor;

		if (isOnRenderingThread()) {
			// Waiting on a queued message from the looper's own thread would never return, so the
			// message is dispatched inline and the monitor is already finished before await runs.
			this.handler.dispatchMessage(msg);
		} else {
			this.handler.sendMessage(msg);
		}

		try {
			// Returns the value given to finish, which is null for every task except surface
			// destruction. An interrupt while waiting keeps the thread's interrupt status and becomes
			// an unchecked exception with it as cause, and the task may still run afterwards.
			return messageMonitor.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
	}

	public abstract void onSurfaceAvailable(SurfaceTexture surfaceTexture, int width, int height);

	public abstract boolean onSurfaceDestroyed(SurfaceTexture surfaceTexture);

	public abstract void onDrawStroke(PathUtils.Phase phase, PathChunk pathChunk, PathChunk preliminaryPathChunk);

	public abstract void onClearStrokes();

	public abstract void onResetStrokeRenderer();

	public abstract void onRenderView();

	public static class MessageMonitor {
		private Object parameters;
		private Object result;
		private final Object monitor = new Object();
		private volatile boolean finished;

		public MessageMonitor(Object parameters) {
			// finish replaces this placeholder with null or the hook's result before await can
			// return it.
			this.result = new Object();
			this.parameters = parameters;
		}

		/**
		 * Checking finished under the monitor covers the case where finish ran before await, for
		 * example through inline dispatch, so no notification is missed; a wake-up before finish
		 * waits again.
		 */
		public Object await() throws InterruptedException {
			synchronized (this.monitor) {
				while (!this.finished) {
					this.monitor.wait();
				}
				return this.result;

			}
		}

		public Object getResult() {
			return result;
		}

		public void finish() {
			finish(null);
		}

		public void finish(Object result) {
			synchronized (this.monitor) {
				this.result = result;
				this.finished = true;
				this.monitor.notifyAll();
			}

		}

	}
}
