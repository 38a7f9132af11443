package com.message.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart body that tells its listener how many bytes have been written so far.
 */
public class ProgressMultipartEntity extends MultipartEntity {
	public interface UploadProgressListener {
		public void setProgress(long uploadedBytes);

		public void setTotalSize(long totalSize);
	}

	private final UploadProgressListener listener;

	public ProgressMultipartEntity(HttpMultipartMode mode, UploadProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(listener == null ? out : new FilterOutputStream(out) {
			private long written = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				written += len;
				listener.setProgress(written);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				written++;
				listener.setProgress(written);
			}
		});
	}
}
