/*
 * Supplies 16-bit little-endian PCM samples to a speech read loop, taking bytes from a file or,
 * when a piped stream container is set, from that container's piped input stream. doInitialize
 * opens the file only in file mode, doRead fills the caller's short buffer, and doFinalize closes
 * the file or finalizes the container, so calls go in that order.
 */
package com.priveno.speech.recognition;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FileSpeechReader implements SpeechReader {
	private static final String TAG = "FileSpeechReader";
	private PipedStreamContainer mPipedStreamConatiner;
	
	private File mFile;
	private FileInputStream mFileInputStream = null;

	public void FileSpeechReader(File file) {
		mFile = file;
	}

	public void setFile(File file) {
		mFile = file;
	}
	
	public void setPipedStreamContainer(PipedStreamContainer pipedStreamConatiner)
	{
		this.mPipedStreamConatiner = pipedStreamConatiner;
	}

	@Override
	public boolean doFinalize() {
		try {
			if (mPipedStreamConatiner == null) {
				mFileInputStream.close();
			} else {
				mPipedStreamConatiner.Finalized();
			}
		} catch (final IOException e) {
			return false;
		}
		return true;
	}

	@Override
	public boolean doInitialize(int samplingRate) {
		try {
			if (mPipedStreamConatiner == null) {
				mFileInputStream = new FileInputStream(mFile);
			}

		} catch (final FileNotFoundException e) {
			return false;
		}
		return true;
	}

	@Override
	public int doRead(short[] speechBuffer, int frameSize) {
		int readCount = 0;
		// Two bytes per sample; a short read leaves the tail of this fresh array zero, so the
		// trailing samples come out as 0.
		byte[] raw = new byte[speechBuffer.length * 2];
		try {

			if (mPipedStreamConatiner == null) {
				Log.d("devlog", "file input stream");
				readCount = mFileInputStream.read(raw);
			} else {
				Log.d("devlog", "piped input stream");
				readCount = mPipedStreamConatiner.pis.read(raw);
			}
		} catch (final IOException e) {
			return -1;
		}
		ByteBuffer bb = ByteBuffer.wrap(raw);
		// Low byte first: the bytes 0x34, 0x12 decode to the sample 0x1234, which is 4660.
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.asShortBuffer().get(speechBuffer);
		// The count is in bytes, not samples, and is -1 once the stream has ended.
		return readCount;
	}
}
