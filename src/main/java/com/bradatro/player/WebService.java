/*
 * Runs a WebServer for as long as this Android service exists, opening then starting it on create
 * and stopping then closing it on destroy.
 */
package com.bradatro.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WebService extends Service
{
	WebServer webServer = new WebServer();
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not supported
		return null;
	}

	@Override
	public void onCreate()
	{
		webServer.open();
		webServer.start();
	}

	@Override
	public void onDestroy()
	{
		webServer.stop();
		webServer.close();
	}
}
