package com.lanviza.upload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 	The fields of a multipart/form-data request, in the order they were added.
 * 	A value is a String or an InputStream (sent as a file); null values are left out.
 */
public class FormData {
	/**
	 * A repeated name replaces the value but keeps the field's first position.
	 */
	private final Map fields = new LinkedHashMap();

	public void add(String name, String value) {
		fields.put(name, value);
	}

	public void add(String name, InputStream value) {
		fields.put(name, value);
	}

	/**
	 * Stream values are read to the end but not closed here; the caller keeps them.
	 */
	public void writeTo(OutputStream out, String boundary) throws IOException {
		for (Iterator it = fields.entrySet().iterator(); it.hasNext();) {
			Map.Entry field = (Map.Entry) it.next();
			Object value = field.getValue();
			if (value == null) {
				continue;
			}
			String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"";
			if (value instanceof InputStream) {
				// The field name doubles as the filename.
				out.write((head + "; filename=\"" + field.getKey() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				byte[] buffer = new byte[8192];
				int n;
				while ((n = ((InputStream) value).read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} else {
				out.write((head + "\r\n\r\n" + value).getBytes("UTF-8"));
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The closing boundary is written even with no fields.
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
	}
}
