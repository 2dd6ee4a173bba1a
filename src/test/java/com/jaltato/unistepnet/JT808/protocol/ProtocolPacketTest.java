/*
 * Checks that ProtocolPacket turns a header and body into a JT808 frame with escaping and a
 * checksum, and that parse reads the header, body and checksum back. parse is given unescaped
 * bytes with no 7E flags: the header, then the body, then one checksum byte.
 */
package com.jaltato.unistepnet.JT808.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/** The JT808 frame: 7E, header, body, XOR checksum, 7E, escaped between the flags. */
public class ProtocolPacketTest {

    /**
     * Casts each int to a byte, so values above 0x7F such as 0x7E still fit and the frames can be
     * written in hex.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void encodeEscapesTheContentAndParseReadsItBack() {
        ProtocolPacket packet = new ProtocolPacket();
        packet.setHeader(new Jtt808DataHead(0x0200, 3, false, false, "13900000000", 0, 0, 1));
        packet.setBody(bytes(0x7E, 0x7D, 0x01));

        byte[] header = bytes(0x02, 0x00, 0x00, 0x03, 0x01, 0x39, 0, 0, 0, 0, 0x00, 0x01);
        // The checksum is the XOR of the header and the unescaped body: the header gives 0x38, the
        // body 7E^7D^01 gives 0x02, and 0x38^0x02 = 0x3A. Escaping then turns 7E into 7D 02 and 7D
        // into 7D 01.
        assertArrayEquals(bytes(0x7E, 0x02, 0x00, 0x00, 0x03, 0x01, 0x39, 0, 0, 0, 0, 0x00, 0x01,
                0x7D, 0x02, 0x7D, 0x01, 0x01, 0x3A, 0x7E), packet.encode());

        // Pads the 12-byte header to 16, then places the three body bytes and the checksum at
        // index 12.
        byte[] unescaped = Arrays.copyOf(header, 16);
        System.arraycopy(bytes(0x7E, 0x7D, 0x01, 0x3A), 0, unescaped, 12, 4);
        ProtocolPacket parsed = new ProtocolPacket().parse(unescaped);
        assertEquals(0x0200, parsed.getHeaderFlag());
        assertEquals(1, parsed.getHeaderCount());
        // The 11 digits are stored as BCD with a leading zero (01 39 00 …), so twelve digits come
        // back.
        assertEquals("013900000000", parsed.getHeader().getPhoneNum());
        assertArrayEquals(bytes(0x7E, 0x7D, 0x01), parsed.getBody());
        assertEquals(0x3A, parsed.getChecksum());
    }

    @Test
    public void parseReadsTheSixteenByteHeaderOfASplitPacket() {
        // Setting the split flag gives a 16-byte header, so the body starts at index 16.
        byte[] header = new Jtt808DataHead(0x0801, 2, true, false, "13900000000", 3, 2, 0x8001).getData();
        byte[] frame = Arrays.copyOf(header, header.length + 3);
        frame[16] = 0x55;
        frame[17] = 0x66;

        ProtocolPacket parsed = new ProtocolPacket().parse(frame);
        assertEquals(0x0801, parsed.getHeaderFlag());
        assertEquals(0x8001, parsed.getHeaderCount());
        assertEquals(3, parsed.getHeader().getSumPackage());
        assertEquals(2, parsed.getHeader().getPackageNumber());
        assertArrayEquals(bytes(0x55, 0x66), parsed.getBody());

        // Two bytes short, parse returns null rather than a packet.
        assertNull(new ProtocolPacket().parse(Arrays.copyOf(frame, frame.length - 2)));    // cut short of its body
    }
}
