package com.obterel.KX.manager.messages.commands;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A file a device sends in chunks. The first chunk starts with the stream's total length (8
 * bytes); the stream is the file's original path, a zero byte, then its content.
 */
public class ReceiveFile {
	private final long totalLen;
	private final ByteArrayOutputStream stream = new ByteArrayOutputStream();

	public ReceiveFile(byte[] data, int sequence) {
		ByteBuffer first = ByteBuffer.wrap(data);
		totalLen = first.getLong();
		stream.write(data, 8, data.length - 8);
	}

	public long getTotalLen() {
		return totalLen;
	}

	public void writeChunk(byte[] data, int sequence) {
		stream.write(data, 0, data.length);
	}

	private int pathEnd(byte[] all) {
		for (int i = 0; i < all.length; i++) {
			if (all[i] == 0) {
				return i;
			}
		}
		return all.length;
	}

	public String getOriginalPath() {
		byte[] all = stream.toByteArray();
		return new String(all, 0, pathEnd(all), StandardCharsets.UTF_8);
	}

	/**
	 * The content taken in so far.
	 */
	public byte[] getContent() {
		byte[] all = stream.toByteArray();
		int start = Math.min(pathEnd(all) + 1, all.length);
		return java.util.Arrays.copyOfRange(all, start, all.length);
	}
}
