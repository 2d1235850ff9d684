/*
 * Stores 16-bit speech samples in a file as little-endian bytes. Calls must run in order:
 * doInitialize opens the stream, doWrite appends each buffer, and doFinalize closes it.
 */
package com.priveno.speech.tts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * File 에 저장
 *
 */
public class FileSpeechWriter implements SpeechWriter{
	private File mFile = null;
	private FileOutputStream mFileOutputStream = null;

	public FileSpeechWriter( File file ){
		mFile = file;
	}

	@Override
	public int doWrite(short[] buffer) {
		// Each short takes two bytes, so 160 samples become 320 bytes.
		ByteBuffer byteBuffer = ByteBuffer.allocate(buffer.length * 2);
		// The order must be set before asShortBuffer(), because the view takes the order the
		// buffer has when it is created.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.asShortBuffer().put(buffer);
		try {
			mFileOutputStream.write(byteBuffer.array());
		} catch (IOException e) {
			return -1;
		}
		// Success returns the byte count; a write failure returns -1.
		return buffer.length * 2;
	}

	@Override
	public boolean doFinalize() {
		try {
			mFileOutputStream.close();
		} catch (IOException e) {
			return false;
		}
		
		return true;
	}

	@Override
	public boolean doInitialize() {
		try {
			// Opening truncates any existing file content.
			mFileOutputStream = new FileOutputStream(mFile);
		} catch (FileNotFoundException e) {
			return false;
		}

		return true;
	}
}
