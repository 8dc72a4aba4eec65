/*
 * Performs blocking HTTP GET and POST requests with Apache HttpClient on behalf of native code,
 * whose AndroidAppCpp library loads when the class initialises. Each request first resets three
 * static fields (body, byte count, status) and then fills them; the getters read them back, and
 * the latest request overwrites them. The body is also passed to native code through
 * httpSetContentLength and httpSetReceiveData. Both request methods return the HTTP status code on
 * success and 0 on failure; httpCreateThread just starts an HttpThread.
 */
package com.android.aql;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Network {

	private static String TAG = "aql::Network";
	/**
	 * Whole response body of the last request; null before a body is read or when the response had
	 * no entity.
	 */
	private static byte[] recvBuffer_;
	/**
	 * Bytes received by the last request; for POST this is the length after gzip decompression.
	 */
	private static int recvSize_;
	/**
	 * HTTP status of the last request; 0 while it runs or when execute failed.
	 */
	private static int statusCode_;
	
	public static byte[] getRecvBuffer() {
		return recvBuffer_;
	}
	
	/**
	 * 受信データのサイズを取得します。
	 */
	public static int getRecvSize() {
		return recvSize_;
	}
	
	public static int getStatusCode() {
		return statusCode_;
	}
	
	public static void httpCreateThread()
	{
		HttpThread httpThread = new HttpThread();
		httpThread.start();
	}
	
	/**
	 * Create HTTP Get request.
	 */
	public static int httpGet(String httpURL, String strHttpHeader, String userName, String userPassword, int timeout) {

		Log.w(TAG, "aql::Network::httpGet()");
		
		// Results are cleared first, so a failure returns 0 with no stale data from an earlier
		// request.
		recvBuffer_ = null;
		recvSize_ = 0;
		statusCode_ = 0;

		// Create GET request.
		HttpGet httpGet = new HttpGet(httpURL);
		
		// Create http client.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams connectionParams = httpClient.getParams();
		// timeout is in seconds: 30 gives 30000 ms for both the connect timeout and the socket
		// read timeout.
		HttpConnectionParams.setConnectionTimeout(connectionParams, timeout * 1000 );
		HttpConnectionParams.setSoTimeout(connectionParams, timeout * 1000 );
		
		// Set user name and password.
		UsernamePasswordCredentials defaultCredentials = new UsernamePasswordCredentials(userName, userPassword);
		// Credentials are bound to the request's own host and port; with no port in the URL
		// getPort returns -1, which AuthScope treats as any port.
		AuthScope authScope = new AuthScope(httpGet.getURI().getHost(), httpGet.getURI().getPort());
		httpClient.getCredentialsProvider().setCredentials(authScope, defaultCredentials);

		// Set HTTP header.
		setHttpHeader(httpGet, strHttpHeader);
		
		// Execute GET.
		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(httpGet);
		} catch (ClientProtocolException e) {
			Log.w(TAG, "    HttpGet : client.execute() : return Exception!!");
			Log.w(TAG, "---------------------------------------");
			e.printStackTrace();
			Log.w(TAG, "---------------------------------------");
			return 0;
		} catch (Exception e) {
			Log.w(TAG, "    HttpGet : client.execute() : return Exception!!");
			Log.w(TAG, "---------------------------------------");
			e.printStackTrace();
			Log.w(TAG, "---------------------------------------");
			return 0;
		}

		statusCode_ = httpResponse.getStatusLine().getStatusCode();
		Log.w(TAG, "    statusCode_ : " + statusCode_);
		
		HttpEntity httpEntity = httpResponse.getEntity();

		if (httpEntity != null) {
			InputStream is;

			try {
				is = httpResponse.getEntity().getContent();
			} catch (Exception e) {
				Log.w(TAG, "    HttpGet : response.getEntity().getContent() : return Exception!!");
				Log.w(TAG, "---------------------------------------");
				e.printStackTrace();
				Log.w(TAG, "---------------------------------------");
				return 0;
			}

			// Content length is -1 when unknown, and the int cast truncates lengths beyond
			// Integer.MAX_VALUE; native code receives it before any data.
			int contentLength = (int)httpResponse.getEntity().getContentLength();
			httpSetContentLength(contentLength);
			Log.w(TAG, "    Content length : " + contentLength);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			
			while(true)
			{
				// A fresh 128 KiB buffer is allocated for each read; native code gets each chunk
				// as it arrives, and body accumulates the same bytes for recvBuffer_.
				byte[] recvBuffer = new byte[131072];
				int readByte = 0;
				try {
					readByte = is.read(recvBuffer, 0, recvBuffer.length);
				} catch (Exception e) {
					Log.w(TAG, "    HttpGet : is.read() : return Exception!!");
					Log.w(TAG, "---------------------------------------");
					e.printStackTrace();
					Log.w(TAG, "---------------------------------------");
					// Chunks already sent to native code stay there, and recvSize_ keeps the
					// partial count. The connection is closed.
					httpClient.getConnectionManager().shutdown();
					return 0;
				}
				// read returns -1 at end of stream; a 0-byte read simply loops again.
				if(readByte < 0)
					break;

				// Copy data.
				recvSize_ += readByte ;
				body.write(recvBuffer, 0, readByte);

				//Java側で取得した受信データをNative側にコピーします。
				httpSetReceiveData(recvBuffer, readByte);
			}
			recvBuffer_ = body.toByteArray();
		}

		// 正常に終了したのでステータスコードを返します。
		Log.w(TAG, "    return result...");
		return statusCode_;	
	}
	
	/**
	 * Create HTTP Post request.
	 */
	public static int httpPost(String httpUrl, String strHttpHeader, String userName, String userPassword, byte[] body, int timeout) {

		Log.w(TAG, "aql::Network::httpPost()");

		recvBuffer_ = null;
		recvSize_ = 0;
		statusCode_ = 0;
		
		// Unlike httpGet, any failure in this block, including building the request, reaches the
		// single handler at the end and returns 0.
		try {
			// Create POST request.
			HttpPost httpPost = new HttpPost(httpUrl);
			
			// Create http client.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpParams connectionParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(connectionParams, timeout * 1000 );
			HttpConnectionParams.setSoTimeout(connectionParams, timeout * 1000 );
			
			// Set user name and password.
			UsernamePasswordCredentials defaultCredentials = new UsernamePasswordCredentials(userName, userPassword);
			AuthScope authScope = new AuthScope(httpPost.getURI().getHost(), httpPost.getURI().getPort());
			httpClient.getCredentialsProvider().setCredentials(authScope, defaultCredentials);
	
			// Set HTTP header.
			setHttpHeader(httpPost, strHttpHeader);
	    	
	    	// Set http POST parameters.
			ByteArrayEntity byteEntity = new ByteArrayEntity(body);
			httpPost.setEntity(byteEntity);
	    	
			// Execute POST request.
			HttpResponse httpResponse = httpClient.execute(httpPost);
			
			// Get status code.
			statusCode_ = httpResponse.getStatusLine().getStatusCode();
			
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null) {
				
				// Receive content length.
				httpSetContentLength((int)httpResponse.getEntity().getContentLength());
				
				// Read response data.
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				// The whole body is buffered first, so native code gets a single
				// httpSetReceiveData call with the complete data instead of per-read chunks.
				httpEntity.writeTo(bout);
				
				// If response content is GZIP, we need decompression.
				ByteArrayOutputStream gzipOut = new ByteArrayOutputStream();
				byte[] data ;
				// When the body is gzipped, the content length sent above is the compressed size,
				// while recvSize_ is the decompressed length.
				if (isGZipHttpResponse(httpResponse)) {
					GZIPInputStream gzipIn = new GZIPInputStream(new ByteArrayInputStream(bout.toByteArray()));
					byte[] gzbuffer = new byte[1024];
					int len;
					// The loop ends when read returns 0 or -1; GZIPInputStream returns -1 at end
					// of data.
					while ((len = gzipIn.read(gzbuffer)) > 0) {
						gzipOut.write(gzbuffer, 0, len);
					}
					data = gzipOut.toByteArray();
					gzipIn.close();
					gzipOut.close();
				} else {
					data = bout.toByteArray();
				}
											
				// Copy data.
				recvBuffer_ = data;
				recvSize_ = data.length;
				httpSetReceiveData(data, data.length);
			}
			
			Log.w(TAG, "    return result...");
			return statusCode_;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.w(TAG, "    return error...");
			return 0;
		}
	}

	public static native void httpSetContentLength(int size);
	
	public static native void httpSetReceiveData(byte[] buffer, int bytes);

	/**
	 * HTTP Client のメインスレッドのエントリーポイント.
	 */
	public static native void httpThreadEntry();
	
	private static boolean isGZipHttpResponse(HttpResponse response) {
		
		// Matches any Content-Encoding value containing the substring gzip, so "x-gzip" also
		// counts.
		Header contentEncoding = response.getEntity().getContentEncoding();
		
		if (contentEncoding == null) {
			return false;
		}
		
		return contentEncoding.getValue().contains("gzip");
	}
	
	/**
	 * Setting HTTP header.
	 * Each line is "Name:Value", separated by '\n', for example:
	 * 		Content-Type:application/octet-stream\n
	 * 		Content-Encoding:gzip\n
	 * Content-Length lines are ignored.
	 */
	private static void setHttpHeader(HttpRequestBase httpRequestBase, String strHttpHeader) {
		
		// Parse header.
		int pos = 0;
		// For "A:1\nB:2", the first pass finds ':' at 1 and '\n' at 3, sets A to 1 and moves pos
		// to 4; the second pass finds a ':' but no newline, so the line runs to the end and B is
		// set to 2.
		while(pos < strHttpHeader.length())
		{
			int delimiter = strHttpHeader.indexOf(':', pos);
			int newLine   = strHttpHeader.indexOf('\n', pos);
			if(newLine < 0 && delimiter >= 0) newLine = strHttpHeader.length();
			// Trailing text without ':' or '\n' ends the header.
			if(newLine < 0) break;
			
			// A line whose next ':' lies beyond its own newline is skipped without a header. Names
			// and values are not trimmed, so spaces around ':' are kept.
			if(delimiter > 0 && newLine > 0 && newLine > delimiter) {
				String property = strHttpHeader.substring(pos, delimiter);
				String value    = strHttpHeader.substring(delimiter + 1, newLine);
				// Content-Length is never copied, since HttpClient sets it from the entity.
				if(!property.equals("Content-Length")) {
					httpRequestBase.setHeader(property, value);
				}
			}
			
			pos = newLine + 1;
		}
	}
	
	static {
		// Each native method of this class is resolved against this library, loaded once when the
		// class initialises.
		System.loadLibrary("AndroidAppCpp");
	}
}
