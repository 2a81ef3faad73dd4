/*
 * Probes a URL on a background thread by issuing a GET, reading a first chunk of the body and
 * mapping the response content type to a result code. Progress messages carry arg1 1 and a
 * percentage in arg2. A final message always carries arg1 2 and the result code, and getResultCode
 * and isDone can also be read after join.
 */
package com.nortalix.bsplayeran;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlProbeThread implements Runnable {
	private Handler handler;
	private String url;
	private boolean cancelled = false;
	private Thread thread = null;
	private int resultCode = 0;
	private boolean done = false;

	public UrlProbeThread(Handler h, String u) {
		url = u;
		handler = h;
	}

	/**
	 * Each call starts a new thread; join and cancel act on the latest one and do nothing before
	 * start is called.
	 */
	public void start() {
		thread = new Thread(this);
		thread.start();
	}

	public final void join(long millis) throws InterruptedException {
		if (thread != null) {
			thread.join(millis);
		}
	}

	public void cancel() {
		cancelled = true;
		if (thread != null) {
			thread.interrupt();
		}
	}

	public void run() {

		boolean error = false;
		resultCode = 0;
		done = false;

       		String ct = null;
		try {
			URL u = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("GET");

			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			InputStream dstream = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int totalRead = 0;
			int read = 0;
			int estTotal = conn.getContentLength();

			ct = conn.getHeaderField("content-type");

			do {
				read = dstream.read(buffer);
				if (read > 0) {
					baos.write(buffer, 0, read);

					totalRead += read;
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.arg1 = 1; // this is a progress report
						// 0 while the content length is unknown (-1)
						msg.arg2 = estTotal > 0 ? (int) (((double) totalRead / (double) estTotal) * 100.0) : 0;
						handler.sendMessage(msg);
					}

					if (cancelled) {
						error = true;
						break;
					}
					if (totalRead > 16384) {
						error = true;
						break;
					}

					// Reading stops once at least 16 bytes are buffered, so with a 1024-byte
					// buffer one read of 16 bytes or more ends the loop.
					if (totalRead >= 16) {
						break;
					}
				}
			} while (read > 0);

			baos.close();
			conn.disconnect();

		} catch (Exception ex) {
			error = true;
		}

		if (!error) {
			if (ct != null) {

				// Matching is exact and case-sensitive, so a type with parameters, any other type,
				// an exception or a cancel leaves resultCode at 0.
				if (ct.equals("audio/x-mpegurl")) {
					resultCode = 2;
				} else if (ct.equals("audio/x-scpls")) {
					resultCode = 1;
				} else if (ct.equals("audio/scpls")) {
					resultCode = 1;
				} else if (ct.equals("audio/mpeg")) {
					resultCode = 101;
				}
			}
		}
		
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.arg1 = 2; // done
			msg.arg2 = resultCode;
			handler.sendMessage(msg);
		}

		done = true;
	}
	
	public int getResultCode() {
		return resultCode;
	}
	
	public boolean isDone() {
		return done;
	}
}
