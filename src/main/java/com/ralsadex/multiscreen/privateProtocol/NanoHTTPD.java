package com.ralsadex.multiscreen.privateProtocol;

import java.io.File;

import fi.iki.elonen.SimpleWebServer;

/**
 * The phone's HTTP file server: serves every file under wwwroot (the app uses "/") on the given
 * port, so the TV can fetch the URLs the app sends. Paths arrive URL-encoded.
 */
public class NanoHTTPD extends SimpleWebServer {

	public NanoHTTPD(int port, File wwwroot) {
		super(null, port, wwwroot, true);
	}
}
