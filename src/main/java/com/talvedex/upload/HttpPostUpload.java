/*
 * Uploads files and text fields to a URL as one multipart POST on a background thread, then hands
 * the server's reply map to an UploadListener on the UI thread. Callers set the listener, an
 * optional user object, the files and the string values, then call execute with the URL as the
 * only argument. doInBackground builds a ProgressMultipartEntity whose byte callbacks become
 * publishProgress calls carrying totalSize, so onProgressUpdate reports transferred and total
 * bytes. onPostExecute unpacks a 200 reply through uploadRespondFromResponse into a HashMap, or
 * passes null when anything fails.
 */
package com.talvedex.upload;

import android.os.AsyncTask;
import android.util.Log;

import com.lanvibex.http.HttpResponsePacket;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class HttpPostUpload extends AsyncTask<String, Long, HttpResponse> {
	
	/**
	 * Both methods run on the UI thread; object is whatever setObject stored, and result is null
	 * when the upload or its reply fails.
	 */
	public static interface UploadListener
	{
		public void onProgressUpdate(long transferred, long total, Object object);
		public void onPostResult(Object obj, HashMap<String, String> result);
	}
	
	/**
	 * Maps part name to local file path; each entry becomes one file part named by its key.
	 */
	private Map<String, String> uploadFiles = new HashMap<String, String>();
	private Map<String, String> stringValues;
	private UploadListener listener;
	private long totalSize;
	private Object userObject;
	public HttpPostUpload(UploadListener listener)
	{
		this.listener = listener;
	}

	public void setListener(UploadListener listener) {
		this.listener = listener;
	}
	
	public void setObject(Object obj)
	{
		userObject = obj;
	}
	
	/**
	 * Adds entries named file0, file1 and so on in array order to the current map, keeping earlier
	 * entries whose names differ.
	 */
	public void setUploadFiles(String[] files)
	{
		for(int i = 0; i < files.length; ++i)
		{
			uploadFiles.put("file"+i,files[i]);
		}
	}
	
	/**
	 * Replaces the map with the caller's own instance rather than a copy.
	 */
	public void setUploadFiles(Map<String, String> files)
	{
		uploadFiles = files;
	}
	
	public void setStringValues(Map<String, String> vals)
	{
		stringValues = vals;
	}
	
	@Override
	protected HttpResponse doInBackground(String... params)
	{
		HttpResponse response = null;
		HttpClient httpClient = new DefaultHttpClient();
		// Both the connect timeout and the socket read timeout are 600000 ms, which is ten
		// minutes.
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 600000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				600000);
		httpClient.getParams().setParameter(
				CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

		HttpPost httpPost = new HttpPost(params[0]);

		ProgressMultipartEntity postEntity = new ProgressMultipartEntity(
				new UploadProgressListner() {
					@Override
					public void transferred(long size) {
						// Runs on the upload thread as bytes are written; publishProgress hands
						// the pair to onProgressUpdate on the UI thread.
						publishProgress(size, totalSize);
					}
				});

		if(stringValues != null && stringValues.size() > 0)
		{
			Iterator<Entry<String, String>> iter = stringValues.entrySet().iterator();
			while(iter.hasNext())
			{
				Entry<String, String> entry = iter.next();
				String name = entry.getKey();
				String val = entry.getValue();
				try {
					// Text fields are sent as UTF-8; a field whose body can't be built is left out
					// and the rest still go.
					StringBody strBody = new StringBody(val,Charset.forName("utf-8"));
					FormBodyPart formBody = new FormBodyPart(name,strBody);
					postEntity.addPart(formBody);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		for (String key : uploadFiles.keySet()) {
			String path = uploadFiles.get(key);
			File file = new File(path);

			String contentType = "unknow";

			// The MIME type comes from a case-sensitive suffix match, so a name ending in .JPG
			// keeps the default "unknow".
			if (file.getName().endsWith(".jpg")
					|| file.getName().endsWith(".jpeg")) {
				contentType = "image/jpeg";
			} else if (file.getName().endsWith(".png")) {
				contentType = "image/x-png";
			} else if (file.getName().endsWith(".gif")) {
				contentType = "image/gif";
			} else if (file.getName().endsWith(".bmp")) {
				contentType = "image/bmp";
			} else if (file.getName().endsWith(".mp3")) {
				contentType = "audio/mp3";
			} else if (file.getName().endsWith(".log")) {
				contentType = "application/octet-stream";
			} else if (file.getName().endsWith(".txt")) {
				contentType = "text/plain";
			}

			FileBody fileBody = new FileBody(file, contentType);
			postEntity.addPart(key, fileBody);
		}

		try {
			// Read before sending, so progress callbacks, which start during execute, already
			// carry the total.
			totalSize = postEntity.getContentLength();

			httpPost.setEntity(postEntity);
			response = httpClient.execute(httpPost);
			response.setEntity(new BufferedHttpEntity(response.getEntity()));
		} catch (Exception e) {
			Log.d("gaga",e.getMessage());
		} finally {
			// The reply is buffered first, so the connections can go whether it came or not.
			httpClient.getConnectionManager().shutdown();
		}

		// Null when building or sending the request threw before execute returned.
		return response;
	}
	
	/**
	 * Returns the reply body parsed as HttpResponsePacket, or null for a missing response, a
	 * non-200 status, or a body that can't be read or parsed.
	 */
	public static HttpResponsePacket uploadRespondFromResponse(HttpResponse response)
	{
		HttpResponsePacket packet = null;
		if (response != null
				&& response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
			try {
				String body = EntityUtils.toString(response.getEntity());
				Gson gs = new Gson();
				packet = gs.fromJson(body,
						HttpResponsePacket.class);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		return packet;
	}
	
	protected void onProgressUpdate(Long... values) {
		if (listener != null) {
			// values[0] is bytes sent so far and values[1] the total, in the order given to
			// publishProgress.
			listener.onProgressUpdate(values[0], values[1], userObject);
		}
	};


	@Override
	protected void onPostExecute(HttpResponse result) {
		if (listener != null) {
			// result is null when the request failed
			if (result != null && result.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				HttpResponsePacket res = uploadRespondFromResponse(result);
				// A reply that can't be read gives no files, as a failed upload does.
				HashMap<String,String> files = res == null ? null : new Gson().fromJson(res.data, new TypeToken<HashMap<String,String>>(){}.getType());
				listener.onPostResult(userObject, files);
			}
			else
			{
				listener.onPostResult(userObject, null);
			}
		}
	}
}
