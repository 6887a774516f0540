package com.zentenia.bpmcommon;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A 16-byte id that travels between agents as 8-4-4-4-12 hex text in HTTP headers and cookies:
 * fromString(u.toString()) has the same bytes as u. Equality is by value.
 */
public final class UUID {

	public static final UUID zero = new UUID(new byte[16]);

	public final byte[] bytes;

	private UUID(byte[] bytes) {
		this.bytes = bytes;
	}

	private static UUID of(java.util.UUID u) {
		ByteBuffer bb = ByteBuffer.allocate(16);
		bb.putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
		return new UUID(bb.array());
	}

	public static UUID randomUUID() {
		return of(java.util.UUID.randomUUID());
	}

	/** A name-based id: the same bytes always give the same id. */
	public static UUID fromBytes(byte[] name) {
		return of(java.util.UUID.nameUUIDFromBytes(name));
	}

	/** Parses the text of toString; any other text gives the name-based id of its bytes. */
	public static UUID fromString(String s) {
		if (s == null)
			return null;
		s = s.trim();
		if (s.length() == 36 && s.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}"))
			return of(java.util.UUID.fromString(s));
		return fromBytes(s.getBytes());
	}

	@Override
	public String toString() {
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		return new java.util.UUID(bb.getLong(), bb.getLong()).toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UUID && Arrays.equals(bytes, ((UUID) o).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}
