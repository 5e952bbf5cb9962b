package com.velvalia.liveview;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Base of the local HTTP file server on 127.0.0.1: NanoHTTPD does the sockets and request
 * parsing, and each request is handed to serve(uri, session, headers, parms, files) with
 * lower-case header names.
 */
public abstract class CapabilityChecks extends NanoHTTPD {

	public CapabilityChecks(int port) {
		super("127.0.0.1", port);
	}

	/**
	 * The request being answered.
	 */
	public static class Session {
		public final Method method;

		Session(Method method) {
			this.method = method;
		}
	}

	/**
	 * A stream body is sent with the length its available() reports; a text body as UTF-8.
	 */
	public static class Response extends NanoHTTPD.Response {
		public Response(Status status, String mimeType, InputStream data) {
			super(status, mimeType, data, lengthOf(data));
		}

		public Response(Status status, String mimeType, String text) {
			this(status, mimeType, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		}

		private static long lengthOf(InputStream data) {
			try {
				return data.available();
			} catch (IOException e) {
				return -1;
			}
		}
	}

	public abstract Response serve(String uri, Session session, Map<String, String> headers, Map<String, String> parms,
			Map<String, String> files);

	@Override
	public NanoHTTPD.Response serve(IHTTPSession session) {
		return serve(session.getUri(), new Session(session.getMethod()), session.getHeaders(), session.getParms(),
				new HashMap<String, String>());
	}
}
