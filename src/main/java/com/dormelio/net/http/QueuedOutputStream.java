package com.dormelio.net.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Every write is passed straight to the CircularBuffer given at construction. This stream holds no
 * data of its own.
 */
public class QueuedOutputStream extends OutputStream
{

  /* main buffer */
  private CircularBuffer buf;


  /**
   * Creates a new QueuedOutputStream object.
   *
   * @param   buf         The buffer to which this stream will write.
   */
  public QueuedOutputStream(CircularBuffer buf)
  {
    this.buf = buf;
  }


  public void write(int b)
    throws IOException
  {
    buf.write(b);
  }


  public void write(byte[] b, int offset, int length)
    throws IOException
  {
    buf.write(b, offset, length);
  }
}
