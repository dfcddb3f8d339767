/*
 * Builds a multipart/form-data body from text and file parts under one random boundary. addPart
 * encodes each part's header at once and queues it. writeTo then streams, for each part, its
 * header, its bytes or file contents and a CRLF, and ends with the closing delimiter. The content
 * type and length must come from the same instance, since its boundary is fixed.
 */
package de.jalvivik.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data body of text and file parts. Files are read again on every writeTo, so
 * the body can be written more than once.
 */
class MultipartEntity {
	private static final byte[] CRLF = { '\r', '\n' };
	
	private final String boundary;
	private final List<Part> parts = new ArrayList<>();
	
	MultipartEntity() {
		StringBuilder sb = new StringBuilder("----MultipartBoundary");
		SecureRandom random = new SecureRandom();
		// Each of the 24 random hex digits carries 4 bits, 96 in all, and the boundary is 21 + 24
		// = 45 characters.
		for (int i = 0; i < 24; i++) {
			sb.append(Character.forDigit(random.nextInt(16), 16));
		}
		boundary = sb.toString();
	}
	
	void addPart(String name, byte[] value) {
		// The value bytes are sent as given; text parts get no Content-Type line.
		parts.add(new Part(header(name, null, null), value, null));
	}
	
	void addPart(String name, File file, String contentType) {
		// Only the file's name goes into the header; its size and content are read later, by
		// getContentLength and writeTo.
		parts.add(new Part(header(name, file.getName(), contentType), null, file));
	}
	
	private byte[] header(String name, String fileName, String contentType) {
		StringBuilder sb = new StringBuilder();
		sb.append("--").append(boundary).append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"").append(name).append('"');
		if (fileName != null) {
			sb.append("; filename=\"").append(fileName).append('"');
		}
		sb.append("\r\n");
		if (contentType != null) {
			sb.append("Content-Type: ").append(contentType).append("\r\n");
		}
		sb.append("\r\n");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}
	
	private byte[] closing() {
		return ("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);
	}
	
	String getContentType() {
		return "multipart/form-data; boundary=" + boundary;
	}
	
	/**
	 * The exact number of bytes writeTo writes.
	 */
	int getContentLength() {
		// With no parts the body is only the closing line, 2 + 45 + 2 + 2 = 51 bytes.
		long length = closing().length;
		for (Part part : parts) {
			// File sizes are read at this call, so the total matches writeTo only while the files
			// keep their size.
			length += part.header.length + part.dataLength() + CRLF.length;
		}
		return (int) length;
	}
	
	void writeTo(OutputStream out) throws IOException {
		for (Part part : parts) {
			out.write(part.header);
			if (part.file != null) {
				InputStream in = new FileInputStream(part.file);
				try {
					byte[] buf = new byte[16384];
					int read;
					while ((read = in.read(buf)) != -1) {
						out.write(buf, 0, read);
					}
				} finally {
					in.close();
				}
			} else {
				out.write(part.value);
			}
			// Ends the part's data so the next boundary line starts on a fresh line;
			// getContentLength counts it once per part.
			out.write(CRLF);
		}
		out.write(closing());
		out.flush();
	}
	
	private static class Part {
		final byte[] header;
		final byte[] value;
		final File file;
		
		Part(byte[] header, byte[] value, File file) {
			this.header = header;
			this.value = value;
			this.file = file;
		}
		
		long dataLength() {
			return file != null ? file.length() : value.length;
		}
	}
}
