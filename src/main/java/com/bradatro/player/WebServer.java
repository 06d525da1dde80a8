/*
 * Wraps a native web server: start binds the first free port from 50000 up to 50999 and then
 * starts the server; port keeps the chosen value.
 */
package com.bradatro.player;

public class WebServer {
	private static final int PORT_MAX = 51000;
	private static final int PORT_MIN = 50000;
	
	int port = PORT_MIN;
	
	public int open() {
		return _open();
	}
	
	public int close() {
		return _close();
	}
	
	public int start() {
		bindSocket();
		return _start();
	}
	
	public int stop() {
		return _stop();
	}
	
	//try ports from PORT_MIN upward until one binds
	public int bindSocket() {
		// If every port fails, -1 is returned and port is left at PORT_MAX.
		int ret = -1;
		port = PORT_MIN;
		while (port < PORT_MAX) {
			ret = _bindSocket(port);
			if (ret != -1) {
				break;
			}
			//port配置
			port++;
		}
		return ret;
	}

	//interface
	private native int _open();
	private native int _close();
	private native int _start();
	private native int _stop();
	private native int _bindSocket(int port);
	
}
