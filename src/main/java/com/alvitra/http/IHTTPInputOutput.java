/*
 * Callbacks for a raw HTTP exchange: request body writing, response reading and final status.
 */
package com.alvitra.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IHTTPInputOutput {
  void read(String response);
  void read(InputStream inputStream) throws IOException;
  void write(OutputStream outputStream) throws IOException;
  void done(int responseCode);
}
