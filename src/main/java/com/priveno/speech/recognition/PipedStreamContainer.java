package com.priveno.speech.recognition;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * A connected pipe for feeding PCM bytes from another thread: the feeder writes into pos, the
 * reader takes them from pis. Finalized closes both ends.
 */
public class PipedStreamContainer {
	public final PipedInputStream pis;
	public final PipedOutputStream pos;

	public PipedStreamContainer() throws IOException {
		pis = new PipedInputStream();
		pos = new PipedOutputStream(pis);
	}

	public void Finalized() throws IOException {
		try {
			pos.close();
		} finally {
			pis.close();
		}
	}
}
