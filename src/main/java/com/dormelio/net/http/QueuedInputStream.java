package com.dormelio.net.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Every read is passed straight to the CircularBuffer given at construction. This stream holds no
 * data of its own.
 */
public class QueuedInputStream extends InputStream
{

  /* main buffer */
  private CircularBuffer buf;


  /**
   * Creates a new QueuedInputStream object.
   *
   * @param   buf         The buffer from which this stream will read.
   */
  public QueuedInputStream(CircularBuffer buf)
  {
    this.buf = buf;
  }


  public int read()
    throws IOException
  {
    return buf.read();
  }


  public int read(byte[] b, int offset, int length)
    throws IOException
  {
    return buf.read(b, offset, length);
  }
}
