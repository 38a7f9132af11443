package com.message.http;

import static org.junit.Assert.assertEquals;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.Test;

import java.io.ByteArrayOutputStream;

/**
 * HttpRequestTask turns these counts into the upload percentage of a media message.
 */
public class ProgressMultipartEntityTest {

	@Test
	public void reportsBytesWrittenUpToTheTotal() throws Exception {
		final long[] last = { -1 };
		ProgressMultipartEntity entity = new ProgressMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
				new ProgressMultipartEntity.UploadProgressListener() {
					@Override
					public void setProgress(long uploadedBytes) {
						if (uploadedBytes < last[0]) {
							throw new AssertionError("progress went back");
						}
						last[0] = uploadedBytes;
					}

					@Override
					public void setTotalSize(long totalSize) {

					}
				});
		entity.addPart("name", new StringBody("value"));
		entity.addPart("file", new ByteArrayBody(new byte[50000], "a.bin"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeTo(out);

		assertEquals(out.size(), last[0]);
		assertEquals(entity.getContentLength(), last[0]);
	}
}
