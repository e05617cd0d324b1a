/*
 * Sends HTTP GET and POST requests on a dedicated HandlerThread. requestGet posts a message whose
 * what is 0 and whose obj is the URL. handleMessage treats any other what as a POST whose obj is a
 * String array of URL then body. doGet and doPost instead run the request on the caller's thread.
 * Every connection carries User-Agent and Referer values from ServerConfig. The Listener is called
 * on whichever thread ran the request: onSuccess only for status 200, and onFailure for other
 * statuses, IO errors or a connection that could not be opened.
 */
package com.nhn.android.data;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.nhn.android.maps.opt.ServerConfig;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * HTTP로 비동기방식으로 GET, POST 전송을 하는 클래스.
 *
 */
public class HttpSender {

	public interface Listener {
		
		/**
		 * HTTP 리퀘스트가 성공했을 때 응답결과를 전달.
		 * @param url
		 * @param inputStream
		 */
		void onSuccess(String url, InputStream inputStream);

		void onFailure(String url);
	}

	Listener listener;

	int priority;

	String name;

	private Handler handler;

	private HandlerThread handlerThread;

	private String cookie;

	/**
	 * 
	 * @param priority HandlerThread우선순위
	 * @param listener 전송후 실행결과 리스너
	 * @param name HandlerThread 이름
	 */
	public HttpSender(int priority, Listener listener, String name) {
		super();
		this.priority = priority;
		this.listener = listener;
		this.name = name;
		
		initThread();
	}
	
	private void initThread() {
		handlerThread = new HandlerThread(name);
		// -1 leaves the thread at its default priority.
		if (priority != -1) {
			handlerThread.setPriority(priority);
		}
		handlerThread.start();
		
		// Binding the handler to the thread's looper makes handleMessage, and so every request
		// started by requestGet, run on the background thread.
		handler = new Handler(handlerThread.getLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					executeGet((String) msg.obj);
				}
				else {
					String[] arr = (String[]) msg.obj;
					executePost(arr[0], arr[1]);
				}
			}
		};
		
	}

	/**
	 * Get 방식으로 데이터 전송
	 * @param url
	 */
	public void requestGet(String url) {
		Message.obtain(handler, 0, url).sendToTarget();
	}

	public void send(String url) {
		requestGet(url);
	}

	void doGet(String url) {
		executeGet(url);
	}

	void doPost(String url, String data) {
		executePost(url, data);
	}

	void executeGet(String url) {
		if (url == null) {
			return;
		}
		
		HttpURLConnection con = openConnection(url);
		if(con != null) {
			InputStream in = null;
			try {
				in = con.getInputStream();
				// For error statuses getInputStream typically throws, so those requests end in the
				// catch branch with onFailure rather than reaching handleResponse.
				handleResponse(url, con.getResponseCode(), in);
			}
			catch (IOException e) {
				Log.e("HttpSender", e.getMessage(), e);
				if (listener != null) {
					listener.onFailure(url);
				}
				return;
			}
			finally {
				// The stream is closed once onSuccess returns, so a listener has to read all of
				// the response inside its callback.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		else {
			if (listener != null) {
				listener.onFailure(url);
			}
		}
	}

	void executePost(String url, String body) {
		if (url == null) {
			return;
		}

		HttpURLConnection con = openConnection(url);
		if (con != null) {
			InputStream in = null;
			try {
				setCommonHeaders(con);
				con.setDoOutput(true);

				if (body != null) {
					// The fixed length counts encoded bytes, not characters. For example, "a=é" is
					// 3 characters but 4 UTF-8 bytes.
					byte[] buf = body.getBytes("UTF-8");
					con.setFixedLengthStreamingMode(buf.length);

					OutputStream out = con.getOutputStream();
					writeBody(out, buf);
				}

				in = con.getInputStream();
				handleResponse(url, con.getResponseCode(), in);
			} catch (IOException e) {
				Log.e("HttpSender", e.getMessage(), e);
				if (listener != null) {
					listener.onFailure(url);
				}
				return;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			if (listener != null) {
				listener.onFailure(url);
			}
		}
	}

	private void setCommonHeaders(HttpURLConnection con) {
		con.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		// The Cookie header is added only when cookie is non-empty.
		if (!TextUtils.isEmpty(cookie)) {
			con.setRequestProperty("Cookie", cookie);
		}
	}

	private HttpURLConnection openConnection(String reqUrl) {
		HttpURLConnection con = null;
		try {
			URL url = new URL(reqUrl);
			con = (HttpURLConnection) url.openConnection();
			// Connecting and reading each time out after 10,000 ms.
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.setRequestProperty("User-Agent",
					ServerConfig.getUserAgent());
			con.setRequestProperty("Referer", ServerConfig
					.getServiceName());

			return con;
		} catch (MalformedURLException e) {
			Log.e("HttpSender", e.getMessage(), e);
		} catch (IOException e) {
			Log.e("HttpSender", e.getMessage(), e);
		}

		finally {
			if (con != null) {
				con.disconnect();
			}
		}

		return null;
	}

	private void writeBody(OutputStream out, byte[] arr) throws IOException {
		BufferedOutputStream bos = new BufferedOutputStream(out);
		bos.write(arr, 0, arr.length);
		bos.flush();
		bos.close();
	}

	private void handleResponse(String url, int responseCode, InputStream in) {
		// Only 200 counts as success. A 204, for example, is reported through onFailure.
		switch (responseCode) {
		case HttpURLConnection.HTTP_OK:
			notifySuccess(url, in);

			break;

		default:
			notifyFailure(url, responseCode);

			break;
		}
	}

	private void notifySuccess(String url, InputStream in) {
		if (listener != null) {
			listener.onSuccess(url, in);
		}
	}

	private void notifyFailure(String url, int responseCode) {
		if (listener != null) {
			listener.onFailure(url);
		}
	}
	
	public void cancelPending(){
		try{
			// A null token removes every pending message, while a request that is already running
			// continues.
			this.handler.removeCallbacksAndMessages(null);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	public void clearMessages() {
		cancelPending();
	}
}
