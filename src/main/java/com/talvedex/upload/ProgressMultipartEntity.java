package com.talvedex.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * MultipartEntity that reports the bytes written so far (cumulative) to the listener while the
 * body is sent. The listener is called on the thread that sends the request.
 */
public class ProgressMultipartEntity extends MultipartEntity {

	private final UploadProgressListner listener;

	public ProgressMultipartEntity(UploadProgressListner listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream, listener));
	}

	private static class CountingOutputStream extends FilterOutputStream {

		private final UploadProgressListner listener;
		private long transferred = 0;

		CountingOutputStream(OutputStream out, UploadProgressListner listener) {
			super(out);
			this.listener = listener;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			transferred += len;
			listener.transferred(transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			listener.transferred(transferred);
		}
	}
}
