/*
 * Runs a local HTTP server on a free loopback port and drives Network's static GET, POST and
 * thread calls against it. The tests check the requests that arrive and the calls that Engine
 * records. The /get endpoint asks for an Authorization header and answers with 150000 bytes of
 * 'x'. The /post endpoint answers with its request body, prefixed with "echo:" and
 * gzip-compressed. setUp resets Engine so that each test sees only its own calls.
 */
package com.android.aql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import engine.Engine;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private HttpServer server_;
	private String url_;
	private HttpExchange last_;

	@Before
	public void setUp() throws Exception {
		Engine.reset();
		// Port 0 lets the system pick a free port, which url_ reads back once the server has
		// started.
		server_ = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server_.createContext("/get", exchange -> {
			// Without credentials the server answers 401 with a Basic challenge, and last_ stays
			// unset. Only an authorized request is recorded for inspection.
			if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"game\"");
				// A length of -1 sends the headers with no body.
				exchange.sendResponseHeaders(401, -1);
				exchange.close();
				return;
			}
			last_ = exchange;
			// The test expects this body to reach the engine in more than one httpSetReceiveData
			// call.
			byte[] body = new byte[150000];
			Arrays.fill(body, (byte)'x');
			send(exchange, 200, body);
		});
		server_.createContext("/post", exchange -> {
			last_ = exchange;
			ByteArrayOutputStream gzip = new ByteArrayOutputStream();
			// Closing the GZIP stream in try-with-resources writes the gzip trailer before the
			// bytes are read out.
			try (OutputStream out = new GZIPOutputStream(gzip)) {
				out.write(("echo:" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
			}
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			send(exchange, 201, gzip.toByteArray());
		});
		server_.start();
		url_ = "http://127.0.0.1:" + server_.getAddress().getPort();
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@After
	public void tearDown() {
		server_.stop(0);
	}

	@Test
	public void getHandsTheBodyToTheEngineInChunks() {
		// Headers are given as newline-separated "name:value" lines. The assertions expect X-A and
		// X-B to arrive, while neither "Bad" (which has no colon) nor Content-Length is forwarded.
		assertEquals(200, Network.httpGet(url_ + "/get", "X-A:1\nBad\nContent-Length:99\nX-B:2", "user", "pass", 5));
		assertEquals(200, Network.getStatusCode());
		assertEquals("1", last_.getRequestHeaders().getFirst("X-A"));
		assertEquals("2", last_.getRequestHeaders().getFirst("X-B"));
		assertNull(last_.getRequestHeaders().getFirst("Content-Length"));
		assertEquals("Basic dXNlcjpwYXNz", last_.getRequestHeaders().getFirst("Authorization"));

		List<String> calls = Engine.calls();
		// The first recorded call announces the full length, before any data arrives.
		assertEquals("httpSetContentLength(150000)", calls.get(0));
		int received = 0;
		for (String call : calls.subList(1, calls.size())) {
			assertTrue(call.startsWith("httpSetReceiveData(xxx"));
			// Each call ends with ", n)". The text between the last space and the closing
			// parenthesis is that chunk's size, and the sizes must add up to 150000.
			received += Integer.parseInt(call.substring(call.lastIndexOf(' ') + 1, call.length() - 1));
		}
		assertTrue(calls.size() > 2);
		assertEquals(150000, received);
		assertEquals(150000, Network.getRecvSize());
		assertEquals(150000, Network.getRecvBuffer().length);
	}

	@Test
	public void getFailsWithZeroWhenNothingAnswers() {
		// With the server stopped nothing answers, and both the return value and getStatusCode are
		// expected to be 0.
		server_.stop(0);
		assertEquals(0, Network.httpGet(url_ + "/get", "", "", "", 1));
		assertEquals(0, Network.getStatusCode());
	}

	@Test
	public void postSendsTheBodyAndUnzipsTheAnswer() {
		assertEquals(201, Network.httpPost(url_ + "/post", "Content-Type:text/plain", "user", "pass", "ping".getBytes(StandardCharsets.UTF_8), 5));
		assertEquals("text/plain", last_.getRequestHeaders().getFirst("Content-Type"));
		// "echo:ping" is 9 bytes. The engine is expected to get the decompressed text and its
		// length, not the gzip bytes.
		assertTrue(Engine.calls().contains("httpSetReceiveData(echo:ping, 9)"));
		assertArrayEquals("echo:ping".getBytes(StandardCharsets.UTF_8), Network.getRecvBuffer());
		assertEquals(9, Network.getRecvSize());
	}

	@Test
	public void httpThreadRunsTheEnginesEntry() throws Exception {
		Network.httpCreateThread();
		// Polls for up to about one second (100 × 10 ms) until the new thread has recorded its
		// call.
		for (int i = 0; i < 100 && Engine.calls().isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertEquals(List.of("httpThreadEntry()"), Engine.calls());
	}
}
