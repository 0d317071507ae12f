/*
 * Builds a 22-character URL-safe Base64 id from a random UUID, forcing the first byte's high
 * nibble to 0111.
 */
package unnamed;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.UUID;

public final class ShortUuid {
    public static final byte versionBits = Byte.parseByte("01110000", 2);
    public static final byte lowNibbleMask = Byte.parseByte("00001111", 2);

    public static String generateId() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[17]);
        byteBuffer.putLong(uuid.getMostSignificantBits());
        byteBuffer.putLong(uuid.getLeastSignificantBits());
        byte[] bytes = byteBuffer.array();
        // Keep the original first byte in the spare slot, then stamp the high nibble of the first byte
        int firstByte = bytes[16] = bytes[0];
        // The mask also strips sign extension from the byte promotion: 0xA3 becomes 0x03, then
        // 0x73.
        firstByte = firstByte & lowNibbleMask;
        firstByte = firstByte | versionBits;
        bytes[0] = (byte) firstByte;

        byte[] idBytes = Base64.encode(bytes, 11);
        // Flags 11 mean URL-safe, no wrap, no padding; 22 characters carry 132 bits, keeping the
        // copied byte's high nibble.
        String id = new String(idBytes, Charset.defaultCharset()).substring(0, 22);
        return id;
    }
}
