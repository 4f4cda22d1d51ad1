package unnamed;

import com.selvovo.hwmonitorpro.Monitor;

/**
 * Writes the float fields of a sensor entry in a chain: each call writes the bits it is given and
 * returns those of the next value.
 */
public final class ValueEncoder {
    public static int writeFloat(int base, int offset, byte[] packet, int bits, float next) {
        Monitor.WriteIntToBuffer(packet, base + offset, bits);
        return Float.floatToIntBits(next);
    }
}
