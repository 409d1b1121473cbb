/*
 * Lets PatchLib's native compress and uncompress calls read input and write output.
 */
package com.baidu.otaso.lib;

public interface IFileIO {
    public int read(byte[] buffer);

    public void write(byte[] buffer);

    public void end();
}
