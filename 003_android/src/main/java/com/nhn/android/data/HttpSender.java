package com.nhn.android.data;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Thread that sends POST and GET requests. Requests sent in serial order using
 * given threadPriority. Responses passed to a listener.
 */
public class HttpSender {
	/**
	 * Each sender owns one HandlerThread, so requests run one at a time in the order sent.
	 */
	private HandlerThread handlerThread;

	private Handler handler;

	int priority;

	String threadName;

	Listener listener;

	private String cookie;

	/**
	 * Interface for response listener.
	 */
	public interface Listener {
		public void onSuccess(String url, InputStream is);

		public void onFailure(String url);
	}

	public HttpSender(int threadPriority, Listener listener, String name) {
		this.priority = threadPriority;
		this.listener = listener;
		this.threadName = name;
		startThread();
	}

	private void startThread() {
		handlerThread = new HandlerThread(threadName);
		// -1 keeps the thread's default priority.
		if(priority != -1) {
			handlerThread.setPriority(priority);
		}
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper()) {
			public void handleMessage(Message msg) {
				// what 0 is a GET with the URL in obj. Any other what is a POST expecting obj as
				// String[]{url, data}.
				if (msg.what == 0) {
					doGet((String) msg.obj);
				} else {
					String[] datas = (String[]) msg.obj;
					doPost(datas[0], datas[1]);
				}
			}
		};
	}

	public void send(String url) {
		Message.obtain(handler, 0, url).sendToTarget();
	}

	void doGet(String url) {
		if (url == null)
			return;

		HttpURLConnection connection = openConnection2(url);

		if (connection == null) {
			if (listener != null)
				listener.onFailure(url);
			return;
		}

		InputStream stream = null;
		try {
			stream = connection.getInputStream();
			// Error statuses usually make getInputStream throw, which goes to onFailure. The
			// stream is closed in finally after onSuccess returns, so listeners must read it
			// before returning.
			handleResponse(url, connection.getResponseCode(), stream);
		} catch (IOException e) {
			Log.e("HttpSender", e.getMessage(), e);

			if (listener != null)
				listener.onFailure(url);

		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	void doPost(String url, String data) {
		if (url == null)
			return;

		HttpURLConnection connection = openConnection2(url);

		if (connection == null) {
			if (listener != null)
				listener.onFailure(url);
			return;
		}

		InputStream stream = null;
		try {
			setHeaders(connection);

			connection.setDoOutput(true);

			if (data != null) {
				byte[] byteData = data.getBytes("UTF-8");

				// The length is the UTF-8 byte count, not the char count. For example, "한" is 1
				// char but 3 bytes.
				connection.setFixedLengthStreamingMode(byteData.length);

				writeBytes(connection.getOutputStream(), byteData);
			}

			stream = connection.getInputStream();
			handleResponse(url, connection.getResponseCode(), stream);
		} catch (IOException e) {
			Log.e("HttpSender", e.getMessage(), e);

			if (listener != null)
				listener.onFailure(url);

		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void setHeaders(HttpURLConnection connection) {
		connection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		// The Cookie header is sent only when cookie is non-empty.
		if (false == TextUtils.isEmpty(cookie))
			connection.setRequestProperty("Cookie", cookie);
	}

	private HttpURLConnection openConnection2(String url) {

		HttpURLConnection connection = null;
		try {
			URL urlObject = new URL(url);
			connection = (HttpURLConnection) urlObject.openConnection();
			// 10 s limit for connecting and 10 s for each read.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);

			connection.setRequestProperty("User-Agent",
					ApiConfig.getUserAgent());
			connection.setRequestProperty("Referer",
					ApiConfig.getReferer());
			return connection;
		} catch (MalformedURLException e) {
			Log.e("HttpSender", e.getMessage(), e);
			return null;
		} catch (IOException e) {
			Log.e("HttpSender", e.getMessage(), e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void writeBytes(OutputStream os, byte[] data) throws IOException {
		BufferedOutputStream out = new BufferedOutputStream(os);
		out.write(data, 0, data.length);
		out.flush();
		out.close();
	}

	private void handleResponse(String url, int responseCode, InputStream is) {
		if (responseCode == HttpURLConnection.HTTP_OK) {
			notifySuccess(url, is);
		} else {
			notifyFailure(url, responseCode);
		}
	}

	private void notifySuccess(String url, InputStream is) {
		if (listener != null)
			listener.onSuccess(url, is);
	}

	private void notifyFailure(String url, int code) {
		if (listener != null)
			listener.onFailure(url);
	}

	/**
	 * Drops pending requests that have not started; a running request still finishes.
	 */
	public void clearMessages() {
		try {
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
