/*
 * Callback that ProgressMultipartEntity calls with the number of bytes transferred.
 */
package com.talvedex.upload;

public  interface  UploadProgressListner
{
  public void transferred(long transfered);
}
