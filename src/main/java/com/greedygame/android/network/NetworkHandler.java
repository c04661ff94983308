/*
 * Performs the HTTP work for the network package. get, post and postJSON each build an Apache
 * request that carries the system http.agent user agent, the URL with spaces replaced by %20, and
 * device and SDK headers from the GlobalSingleton instance. Each one runs the request on a new
 * DefaultHttpClient and returns the raw response to the caller. download streams a URL to a file
 * with HttpURLConnection and reports progress through FileDownloadInterface. It skips the transfer
 * on HTTP 204 or when the existing file already has the reported length. The constructor fetches
 * the singleton with the given context and keeps it in ggGlobals for the header step.
 */
package com.greedygame.android.network;

import android.content.Context;

import com.greedygame.android.exceptions.FileCorruptException;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONObject;

public class NetworkHandler {

	private GlobalSingleton ggGlobals;

	/**
	 * Receives a fraction from 0 to 1. It gets 1 when a download is skipped and no calls at all
	 * while the body streams with an unknown length.
	 */
	public interface FileDownloadInterface {
		public void progress(float p);
	}

	public NetworkHandler(Context context) {
		ggGlobals = GlobalSingleton.getInstance(context);
	}

	/**
	 * Each header is added only when its value is non-null, so a request can go out with neither
	 * header.
	 */
	private void setGreedyHeader(HttpRequestBase request) {
		if (ggGlobals.getDeviceOrAndroidMd5ID() != null)
			request.addHeader("DEVICE-UNIQUE-ID",
					ggGlobals.getDeviceOrAndroidMd5ID());
		if (ggGlobals.getVersion() != null)
			request.addHeader("SDK-VERSION", ggGlobals.getVersion());
	}

	public HttpResponse get(String url) throws ClientProtocolException,
			IOException, URISyntaxException {
		HttpGet request = new HttpGet();
		
		request.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
				System.getProperty("http.agent"));
		
		// Only spaces are escaped. Any other character that is invalid in a URI makes new URI
		// throw URISyntaxException, which reaches the caller.
		String u=url.replace(" ", "%20");	
		URI website = new URI(u);
		request.setURI(website);
		setGreedyHeader(request);
		// A new client is created for every request, so no connections are shared between calls.
		HttpClient httpclient = new DefaultHttpClient();
		return httpclient.execute(request);
	}

	public HttpResponse postJSON(String url, JSONObject value)
			throws URISyntaxException, ClientProtocolException, IOException {
		HttpPost request = new HttpPost();
		request.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
				System.getProperty("http.agent"));
		
		String u=url.replace(" ", "%20");	
		URI website = new URI(u);
		request.setURI(website);
		setGreedyHeader(request);
		// The body is the JSON's string form, and a null value throws NullPointerException here.
		// Both content headers are set after the entity.
		StringEntity se = new StringEntity(value.toString());
		request.setEntity(se);
		request.setHeader("Accept", "application/json");
		request.setHeader("Content-type", "application/json");
		HttpClient httpclient = new DefaultHttpClient();
		return httpclient.execute(request);
	}

	public HttpResponse post(String url, List<NameValuePair> value)
			throws ClientProtocolException, IOException, URISyntaxException {
		HttpPost request = new HttpPost();
		request.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
				System.getProperty("http.agent"));
		
		String u=url.replace(" ", "%20");
		
		URI website = new URI(u);
		request.setURI(website);
		setGreedyHeader(request);
		// A null list sends a POST with no body.
		if (value != null) {
			request.setEntity(new UrlEncodedFormEntity(value));
		}
		HttpClient httpclient = new DefaultHttpClient();
		return httpclient.execute(request);
	}

	// download file from the given url and save it to the given file location
	public void download(String url, String out,
			FileDownloadInterface fileDownloadInterface) throws IOException,
			FileCorruptException {

		URL website;
		// The escaped URL is used both for the connection and for the log messages.
		String logUrl =url.replace(" ", "%20");	
		website = new URL(logUrl);

		InputStream is = null;
		OutputStream os = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) website.openConnection();
			// HttpURLConnection follows redirects within the same protocol but not from http to
			// https, so such a redirect arrives here as a 3xx status.
			connection.setInstanceFollowRedirects(true);
			connection.connect();
			int status = connection.getResponseCode();

			Utilities.LogD(String.format("[5.0] status = %d from url = %s",
					status, logUrl));
			// No content means the file has not changed and we already have
			// it, so report it as downloaded successfully.
			if (status == HttpURLConnection.HTTP_NO_CONTENT) {

				Utilities.LogD("[5.1] File doesn't change no need to download.");
				if (connection != null)
					connection.disconnect();
				if (fileDownloadInterface != null) {
					fileDownloadInterface.progress(1f);
				}
				return;
			} else if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {

				// had an error
				Utilities.LogD("[5.2] Error greater than 400.");

				// Any status of 400 or above disconnects and throws IOException. Other 2xx and
				// unfollowed 3xx responses fall through and get saved.
				if (connection != null)
					connection.disconnect();
				throw new IOException(String.format("[5.2] status = %d from url = %s", status, logUrl));
			}
			// getContentLength returns -1 when the server sends no length; that value is kept and
			// checked before the progress and mismatch steps.
			long acceptedFileLength = connection.getContentLength();

			is = connection.getInputStream();
			byte[] buffer = new byte[4096];

			// After a successful response check what is present in storage.
			File existingFile = new File(out);
			long total_downloaded = 0;
			if (existingFile.exists()) {
				// An existing file is checked only by its size. A 10240-byte file with
				// Content-Length 10240 returns without reading the body. A 9000-byte file is
				// deleted and fetched again from byte zero, since no range is requested. With a
				// length of -1 a file never matches, so it is always fetched again.
				total_downloaded = existingFile.length();
				// Already present with the length the server reports.
				if (acceptedFileLength == total_downloaded) {

					if (fileDownloadInterface != null)
						fileDownloadInterface.progress(1f);

					if (connection != null)
						connection.disconnect();
					Utilities.LogD(String.format("[5.3] Already present to [%s] of length %d", out, acceptedFileLength));
					return;
				} else {
					// The result of delete is ignored; opening FileOutputStream below truncates
					// the file anyway.
					existingFile.delete();
				}

			}
			// ready to recreate it if needed
			File file = new File(out);

			os = new FileOutputStream(file);
			Utilities.LogD(String.format("[5.3] Saving to [%s] of length %d", out, acceptedFileLength));
			// Reset because this variable held the existing file's size.
			total_downloaded = 0;
			int byte_count;
			while ((byte_count = is.read(buffer)) != -1) {
				total_downloaded += byte_count;
				// Progress is reported only when the length is known; for example, 2048 of 8192
				// bytes reports 0.25.
				if (acceptedFileLength > 0) {
					if (fileDownloadInterface != null)
						fileDownloadInterface
								.progress((total_downloaded * 1.0f / acceptedFileLength));
				}
				os.write(buffer, 0, byte_count);
			}
			// A length of -1 means the server sent none (chunked), so there is nothing to compare.
			if (acceptedFileLength >= 0 && acceptedFileLength != total_downloaded) {
				// On a mismatch, the partial file is removed and the exception is thrown, so a
				// caller never keeps a short file.
				FileCorruptException ie = new FileCorruptException("[5.4] acceptedFileLength and total_downloaded mismatched!. Might be corrupt.");
				Utilities.LogE("[5.5] acceptedFileLength and total_downloaded mismatched!. Might be corrupt.", ie);
				// flush before deleting the file
				if (os != null)
					os.flush();
				 // The delete result is only logged; the exception is thrown either way.
				 if (file.delete()) {
					 Utilities.LogD("[5.6] File has been deleted successfully.");
				 }
				 
				throw ie;
			}
		} finally {
			// Runs on every exit, including the early returns above, and closes whichever streams
			// were opened, output first. The disconnect below repeats for paths that have already
			// disconnected.
			try {
				if (os != null)
					os.close();
				if (is != null)
					is.close();
			} catch (IOException ioe) {
				throw ioe;
			}

			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
