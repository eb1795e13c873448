package com.esri.core.internal.io.handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * An HTTP entity that posts a file as a multipart form document.
 * 
 */
public class MultipartFormEntity implements HttpEntity {
  /**
   * The MIME boundary prefix
   */
  final static byte[] BOUNDARY = "---------------------------".getBytes();
  
  /**
   * The boundary timestamp in bytes
   */
  final byte[] boundaryTimestamp;
  
  /**
   * The target file to stream to the server
   */
  File file;

  /**
   * The content type of the source file
   */
  String contentType;
  
  /**
   * The multipart form field name
   */
  String fieldName;
  
  /**
   * The body of the multipart POST request
   */
  final byte[] body;
  
  /**
   * The source file to wrap
   * 
   * @param file
   */
  public MultipartFormEntity(File file, String fieldName, String contentType) throws IOException {
    this.file = file;
    this.contentType = contentType;
    // The boundary is the dash prefix followed by the current time in milliseconds as decimal
    // digits, giving each entity its own boundary.
    boundaryTimestamp = Long.toString(System.currentTimeMillis()).getBytes();
    this.fieldName = fieldName;
    
    // The whole body, file included, is built once here. That is what lets the entity report an
    // exact length and be sent again.
    body = buildBody();
  }
  
  /**
   * Creates the exact byte array for the multipart form POST
   * 
   * @throws IOException
   */
  byte[] buildBody() throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    
    // start with the file part
    baos.write('-');
    // Each delimiter is two dashes plus the boundary. The Content-Type header carries the boundary
    // without those dashes.
    baos.write('-');
    baos.write(BOUNDARY);
    baos.write(boundaryTimestamp);
    baos.write('\r');
    baos.write('\n');
    // Field and file names are encoded with the platform default charset.
    baos.write(("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"").getBytes());
    baos.write(file.getName().getBytes());
    baos.write("\"\r\n".getBytes());
    baos.write("Content-Type: ".getBytes());
    if(contentType == null)
      baos.write("application/octet-stream".getBytes());
    else
      baos.write(contentType.getBytes());
    // Two CRLFs end the part headers; the blank line separates them from the file bytes.
    baos.write('\r');
    baos.write('\n');
    baos.write('\r');
    baos.write('\n');
    
    // now append the file
    baos.write(readFileBytes(file));
    baos.write('\r');
    baos.write('\n');
    // A second part sends f=json, the same format the other requests ask for.
    baos.write('-');
    baos.write('-');
    baos.write(BOUNDARY);
    // add an f=json part
    baos.write(boundaryTimestamp);
    baos.write('\r');
    baos.write('\n');
    baos.write("Content-Disposition: form-data; name=\"f\"\r\n".getBytes());
    baos.write("\r\njson\r\n".getBytes());
    baos.write('-');
    baos.write('-');
    baos.write(BOUNDARY);
    baos.write(boundaryTimestamp);
    // The trailing two dashes make this the closing delimiter. No CRLF follows it.
    baos.write('-');
    baos.write('-');
    
    baos.flush();
    baos.close();
    
    byte[] newBody = baos.toByteArray();
    return newBody;
  }
  
  private static final byte[] readFileBytes(File file) throws IOException {
    FileInputStream fis = null;
    byte[] payload = null;
    
    try {
      fis = new FileInputStream(file);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int read = -1;
      
      // Reads in 1 KB chunks until end of stream. An empty file yields an empty array, and the
      // stream is closed even if a read fails.
      while (true) {
        read = fis.read(buffer);
        if (read == -1)
          break;
        
        baos.write(buffer, 0, read);
      }
      
      baos.close();
      payload = baos.toByteArray();
      
    } finally {
      if (fis != null)
        fis.close();
    }
    
    return payload;
  }
  
  /**
   * We can repeat this process
   */
  @Override
  public boolean isRepeatable() {
    return true;
  }
  
  /**
   * We can't be chunked
   */
  @Override
  public boolean isChunked() {
    // Follows isRepeatable, so it is always false; the exact length is known up front.
    return !isRepeatable();
  }
  
  /**
   * Get the length of the payload
   */
  @Override
  public long getContentLength() {
    // 0 if no body was built
    return (body == null) ? 0 : body.length;
  }
  
  /**
   * Get the content type MIME header
   */
  @Override
  public Header getContentType() {
    // Must match the boundary written in buildBody, without the leading two dashes.
    return new BasicHeader("Content-Type",
        "multipart/form-data; boundary=" + new String(BOUNDARY) + new String(boundaryTimestamp));
  }
  
  /**
   * @return null since we never write compressed content
   */
  @Override
  public Header getContentEncoding() {
    return null;
  }
  
  /**
   * Not supported by this entity.
   */
  @Override
  public InputStream getContent() throws IllegalStateException {
    throw new UnsupportedOperationException("Multipart form entity does not implement #getContent()");
  }
  
  /**
   * Writes the body to the supplied OutputStream
   */
  @Override
  public void writeTo(OutputStream out) throws IOException {
    // Writes the prebuilt body, so repeated calls send identical bytes.
    out.write(body);
    out.flush();
    out.close();
  }
  
  /**
   * We aren't stream-oriented so this is opposite of #isRepeatable
   */
  @Override
  public boolean isStreaming() {
    return !isRepeatable();
  }
  
  /**
   * Nothing to consume since the body is held in memory; fails only for
   * streaming entities.
   */
  @SuppressWarnings("deprecation")
  @Override
  public void consumeContent() {
    // isStreaming is always false here, so this never throws.
    if (isStreaming()) {
      throw new UnsupportedOperationException("Streaming entity does not implement #consumeContent()");
    }
  }
  
}
