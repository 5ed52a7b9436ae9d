/*
 * Streams an HTTP GET to a file on the AsyncTask worker thread. It reports running byte totals
 * through the listener and ends with a result code and the saved path.
 */
package com.lanvibex.util;

import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载 execute(url, localPath) 到本地文件。进度为 (已下载字节, 总字节)，结果 0 为成功、result 为文件路径；
 * 两个回调都在 UI 线程，tag 为 null。cancel(true) 后不再回调，未下完的文件由调用者删除。
 */
public class FileDownload extends AsyncTask<String, Integer, Integer> {

	public interface DownloadListener {
		public void onProgressUpdate(Object tag, int size, int total);

		public void onPostExecute(Object tag, int resultCode, String result);
	}

	private DownloadListener listener;
	private String localPath;

	public FileDownload(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected Integer doInBackground(String... params) {
		localPath = params[1];
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(params[0]).openConnection();
			connection.connect();
			// Any status other than 200 fails before the local file is opened, so nothing is
			// written.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return -1;
			// This can be -1 when the server sends no length, and that value is passed on as the
			// total.
			int total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(localPath);
			byte[] buffer = new byte[8192];
			int size = 0;
			int len;
			while ((len = in.read(buffer)) != -1) {
				if (isCancelled())
					break;
				out.write(buffer, 0, len);
				size += len;
				// Progress is published once per chunk: a 20000-byte body read in full 8192-byte
				// chunks reports 8192, 16384, then 20000.
				publishProgress(size, total);
			}
			out.close();
			in.close();
			// A cancel seen at the top of the loop leaves the file partly written and gives -1.
			return isCancelled() ? -1 : 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (listener != null)
			listener.onProgressUpdate(null, values[0], values[1]);
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (listener != null)
			listener.onPostExecute(null, result, localPath);
	}
}
