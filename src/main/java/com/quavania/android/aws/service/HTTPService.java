/*
 * Android service that owns an Apache HttpCore server for its lifetime. onCreate builds and starts
 * the server with one handler for every request path, and onDestroy shuts it down. The static
 * instance and serviceRunning fields let other code check on the server without binding.
 * serviceRunning becomes true only when start succeeds.
 */
package com.quavania.android.aws.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.quavania.android.aws.webserver.ProgressiveStreamHandler;

import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;

import java.util.concurrent.TimeUnit;

/**
 * Serves the card file named by ProgressiveStreamHandler on port 8080, so that a media player can
 * stream it from http://localhost:8080/.
 */
public class HTTPService extends Service {
	public static final int PORT = 8080;
	public static boolean serviceRunning = false;
	public static HTTPService instance;

	private final IBinder binder = new MyBinder();
	private HttpServer server;

	public class MyBinder extends Binder {
		public HTTPService getService() {
			return HTTPService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		server = ServerBootstrap.bootstrap().setListenerPort(PORT)
				.registerHandler("*", new ProgressiveStreamHandler(this)).create();
		try {
			server.start();
			serviceRunning = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public String getServiceName() {
		return getClass().getSimpleName();
	}

	@Override
	public void onDestroy() {
		// Gives open connections up to one second before the server stops.
		server.shutdown(1, TimeUnit.SECONDS);
		serviceRunning = false;
		instance = null;
		super.onDestroy();
	}
}
