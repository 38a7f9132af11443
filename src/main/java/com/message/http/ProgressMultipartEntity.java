/*
 * Wraps the output stream during writeTo so every write adds to a running byte count passed to the
 * listener; with no listener the body is written straight through.
 */
package com.message.http;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart body that reports to its listener how many bytes have been written so far.
 */
public class ProgressMultipartEntity extends MultipartEntity {

	public interface UploadProgressListener {
		void setProgress(long uploadedBytes);

		void setTotalSize(long totalSize);
	}

	private final UploadProgressListener listener;

	public ProgressMultipartEntity(HttpMultipartMode mode, UploadProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		if (listener == null) {
			super.writeTo(outstream);
			return;
		}
		super.writeTo(new FilterOutputStream(outstream) {
			private long transferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				transferred += len;
				listener.setProgress(transferred);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				transferred++;
				listener.setProgress(transferred);
			}
		});
	}
}
