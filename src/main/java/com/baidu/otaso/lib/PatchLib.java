/*
 * Thin Java front end to the native otaso library. It covers file compression and decompression,
 * creating binary patches between two files and applying them, and in-memory compression through
 * the IFileIO callback. The file-based methods check that their source files exist, throwing
 * otherwise. They then pass absolute paths to the native call and treat a zero return as success.
 */
package com.baidu.otaso.lib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class PatchLib {

    /**
     * 压缩文件
     */
    public static boolean deflate(File src, String dst) throws Exception {
        if (!src.exists()) {
            throw new Exception("inflate:src file is not exist");
        }
        // Only the source file is checked; dst is passed through unchanged.
        return nativeDeflate(src.getAbsolutePath(), dst) == 0;
    }

    /**
     * 解压文件
     */
    public static boolean inflate(File src, String dst) throws Exception {
        if (!src.exists()) {
            throw new Exception("inflate:src file is not exist");
        }
        return nativeInflate(src.getAbsolutePath(), dst) == 0;
    }

    /**
     * 文件patch
     */
    public static boolean diff(File oldFile, File newFile, String outFile) throws Exception {
        if (!oldFile.exists() || !newFile.exists()) {
            throw new Exception("diff:src file is not exist");
        }
        return nativeDiff(oldFile.getAbsolutePath(), newFile.getAbsolutePath(), outFile) == 0;
    }

    /**
     * 解patch文件
     */
    public static boolean patch(File oldFile, File patchFile, String outFile) throws Exception {
        if (!oldFile.exists() || !patchFile.exists()) {
            throw new Exception("patch:src file is not exist");
        }
        return nativePatch(oldFile.getAbsolutePath(), patchFile.getAbsolutePath(), outFile) == 0;
    }


	static {
		System.loadLibrary("otaso");
	}

	public native static int nativeDiff(String oldPath, String dstPath,
			String patchPath);
	public native static int nativePatch(String sfile, String pfile, String dfile);
	public native static int nativeDeflate(String src, String dst);
	public native static int nativeInflate(String src, String dst);
	public native static int nativeCompress(IFileIO io);
	public native static int nativeUncompress(IFileIO io);


	/**
	 * Adapts a byte array to IFileIO. read copies the whole input into the buffer it is given and
	 * reports its length, write appends each output chunk to an in-memory stream, and end closes
	 * that stream.
	 */
	public static byte[] compressBytes(final byte[] bytes) {
		final ByteArrayOutputStream byteout = new ByteArrayOutputStream();
		boolean ret = compressFileBytes(new IFileIO() {
			@Override
			public int read(byte[] buffer) {
				System.arraycopy(bytes, 0, buffer, 0, bytes.length);
				return bytes.length;
			}

			@Override
			public void write(byte[] buffer) {
				try {
					byteout.write(buffer);;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void end() {
				try {
					byteout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		// On a nonzero native status this returns an empty array, not null.
		if(ret) {
			return byteout.toByteArray();
		}
		return new byte[0];
	}

	public static boolean compressFileBytes(final IFileIO io) {
		return nativeCompress(io) == 0;
	}


	/**
	 * Uses the same in-memory IFileIO adapter as compressBytes, but calls the native uncompress.
	 */
	public static byte[] unCompressBytes(final byte[] bytes) {
		final ByteArrayOutputStream byteout = new ByteArrayOutputStream();
		boolean ret = unCompressFileBytes(new IFileIO() {
			@Override
			public int read(byte[] buffer) {
				System.arraycopy(bytes, 0, buffer, 0, bytes.length);
				return bytes.length;
			}

			@Override
			public void write(byte[] buffer) {
				try {
					byteout.write(buffer);;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void end() {
				try {
					byteout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		if(ret) {
			return byteout.toByteArray();
		}
		return new byte[0];
	}

	public static boolean unCompressFileBytes(final IFileIO io) {
		return nativeUncompress(io) == 0;
	}


}
