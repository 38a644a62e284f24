// Stand-in for the phone maker's sound API (com.samsung.util.AudioClip), which no registry serves:
// it loads the named clip resource and keeps whether it is playing; it makes no sound.
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip {
	public byte[] data;
	public boolean playing;

	public AudioClip(int type, String name) throws IOException {
		InputStream in = AudioClip.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("no clip " + name);
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[512];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		data = out.toByteArray();
	}

	/**
	 * Ignores loop and volume, unlike the real clip.
	 */
	public void play(int loop, int volume) {
		playing = true;
	}

	public void stop() {
		playing = false;
	}
}
