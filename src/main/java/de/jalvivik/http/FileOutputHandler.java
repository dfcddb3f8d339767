/*
 * Writes a response body straight to a file instead of holding it in memory. The response's
 * content stays null, and success is reported through the no-argument `onSuccess`, which
 * subclasses override.
 */
package de.jalvivik.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class FileOutputHandler extends HttpResponseHandler<Void> {
	private final File targetFile;
	
	public FileOutputHandler(File targetFile) {
		this.targetFile = targetFile;
	}
	
	@Override
	public void onSuccess(HttpResponse<Void> response) {
		onSuccess();
	}
	
	public void onSuccess() {
		
	}
	
	@Override
	protected HttpResponse<Void> newHttpResponse(
			String originalUrl,
			int statusCode,
			String statusMessage,
			HttpURLConnection connection) {
		return new HttpResponse<Void>(originalUrl, statusCode, statusMessage, connection) {
			@Override
			protected void readFrom(InputStream in) throws IOException {
				// An existing file is overwritten. The copy stops at end of stream or when the
				// pool thread is interrupted, and the file is closed in `finally` even if the copy
				// fails.
				FileOutputStream fos = new FileOutputStream(targetFile);
				
				byte[] buf = new byte[16384];
				
				try {
					int read;
					
					while (!Thread.currentThread().isInterrupted()) {
						read = in.read(buf);
						if (read <= 0) {
							break;
						}
						fos.write(buf, 0, read);
					}
					
					fos.flush();
				} finally {
					fos.close();
				}
			}
		};
	}
}
