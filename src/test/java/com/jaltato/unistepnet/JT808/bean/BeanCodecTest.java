/*
 * Round-trips JT808 message beans through encode and the byte-array constructors, and pins uplink
 * bodies to exact byte layouts. Each test builds a bean, encodes it, decodes the bytes with a new
 * bean, and compares fields or re-encoded bytes. One test also checks that beans holding lists can
 * be serialized inside a BaseMessageBean, as the broadcast extra carries them.
 */
package com.jaltato.unistepnet.JT808.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.jaltato.unistepnet.JT808.comm.common.BaseMessageBean;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Message bodies: what a bean encodes, its decode reads back; uplink bodies use the JT808 widths. */
public class BeanCodecTest {

    private static final Charset GBK = Charset.forName("GBK");

    @Test
    public void beansDecodeWhatTheyEncode() {
        byte[] search = new P_AudioSearch(1, "240102030405", "240102030406").encode();
        // 13 = 1 leading byte + 6 + 6: each 12-digit time string is packed two digits per byte.
        // Re-encoding the decoded bean must give identical bytes.
        assertEquals(13, search.length);
        assertArrayEquals(search, new P_AudioSearch(search).encode());

        P_EventSet.EventItem item = new P_EventSet.EventItem();
        item.setType(4);
        item.setContent("堵车");
        byte[] eventBytes = new P_EventSet(1, Collections.singletonList(item)).encode();
        assertEquals(22, eventBytes.length);
        P_EventSet.EventItem decoded = new P_EventSet(eventBytes).getEventList().get(0);
        assertEquals(4, decoded.getType());
        // The content is trimmed because the decoded text may carry padding beyond the GBK bytes
        // of the two characters.
        assertEquals("堵车", decoded.getContent().trim());

        P_TerminalControl control = new P_TerminalControl();
        P_TerminalControl.UpgradeParam param = control.new UpgradeParam();
        param.type = 1;
        param.versionHigh = "12";
        param.versionLow = "345";
        param.ip = "10.0.0.1";
        param.user = "用户";
        param.password = "pw";
        param.url = "/fw.bin";
        param.port = 21;
        P_TerminalControl.UpgradeParam read =
                new P_TerminalControl(new P_TerminalControl(P_TerminalControl.CMD_UPGRADE, param).encode()).getParam();
        // versionLow "345" comes back as "0345": the decoder yields four digits, left-padded with
        // a zero.
        assertEquals(Arrays.asList("12", "0345", "10.0.0.1", "用户", "pw", "/fw.bin", 21),
                Arrays.asList(read.versionHigh, read.versionLow, read.ip, read.user, read.password, read.url, read.port));
    }

    @Test
    public void pictureQueryDecodeReadsTheShootReason() {
        byte[] body = new P_PictureQuery(1, 2, 1704067200000L, 1704070800000L).encode();
        // Only the exact re-encoded bytes are compared, so every field, including the shoot
        // reason, must survive decoding.
        assertArrayEquals(body, new P_PictureQuery(body).encode());
    }

    @Test
    public void paramSetLengthByteCountsTheValueBytes() {
        P_ParamSet.Param server = new P_ParamSet.Param();
        server.paramId = 0x13;
        server.paramValue = "服务器";
        P_ParamSet.Param interval = new P_ParamSet.Param();
        interval.paramId = 0x01;
        // The string parameter gets no explicit length, so encode must derive its length byte from
        // the value bytes. The integer item gives 4 explicitly.
        interval.paramLength = 4;
        interval.paramValue = 60;
        P_ParamSet set = new P_ParamSet();
        set.setParams(Arrays.asList(server, interval));

        List<P_ParamSet.Param> read = new P_ParamSet(set.encode()).getParams();
        assertEquals("服务器", read.get(0).paramValue);
        assertEquals(60, read.get(1).paramValue);

        // an item of a length no branch knows (0x0084, 3 bytes) is stepped over; the plate (0x0083) is a string
        read = new P_ParamSet(new byte[]{0, (byte) 0x84, 3, 1, 2, 3, 0, 1, 2, 0, 9, 0, (byte) 0x83, 3, 'A', 'B', 'C'}).getParams();
        assertEquals(3, read.size());
        assertEquals(1, read.get(1).paramId);
        assertEquals(9, read.get(1).paramValue);
        assertEquals("ABC", read.get(2).paramValue);
    }

    @Test
    public void phoneBookDecodesTheFixedWidthsEncodeWrites() {
        // A bean built from a single zero byte is used as an empty book and then filled through
        // its setters.
        P_PhoneBookSet book = new P_PhoneBookSet(new byte[]{0});
        book.setContactCount(2);
        book.setContactList(Arrays.asList(book.new Contact(1, "13800000000", "张三"),
                book.new Contact(3, "110", "报警")));

        List<P_PhoneBookSet.Contact> read = new P_PhoneBookSet(book.encode()).getContactList();
        assertEquals(2, read.size());
        assertEquals("13800000000", read.get(0).getPhoneNumber());
        assertEquals("张三", read.get(0).getContactName());
        assertEquals(3, read.get(1).getMark());
        // The name and number are written in fixed widths, so decoding must read back exactly the
        // entries encode wrote.
        assertEquals("报警", read.get(1).getContactName());
    }

    @Test
    public void beansWithListsTravelAsTheBroadcastExtra() throws Exception {
        P_EventSet.EventItem item = new P_EventSet.EventItem();
        item.setContent("x");
        P_PhoneBookSet book = new P_PhoneBookSet(new byte[]{0});
        book.setContactList(Collections.singletonList(book.new Contact(1, "110", "a")));

        // writeObject throws if any object reachable from the bean, including list items and inner
        // contacts, is not serializable.
        ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream());
        out.writeObject(new BaseMessageBean(33537, new P_EventSet(1, Collections.singletonList(item))));
        out.writeObject(new BaseMessageBean(33793, book));
    }

    @Test
    public void uplinkBodiesUseTheProtocolWidths() {
        T_Register register = new T_Register();
        register.setCarMarke("京A12345");
        byte[] body = register.encode();
        byte[] plate = "京A12345".getBytes(GBK);
        // The plate starts at offset 37, after the province, city, maker, model, terminal ID and
        // colour fields (2+2+5+20+7+1), and runs in GBK to the end.
        assertArrayEquals(plate, Arrays.copyOfRange(body, 37, body.length));

        // The DWORD is big-endian: 70000 = 0x00011170.
        assertArrayEquals(new byte[]{0, 1, 0x11, 0x70}, new T_OrderFinishEnsure(70000).encode());

        // The exact six-byte body is pinned, including how the two version strings are packed.
        assertArrayEquals(new byte[]{1, 2, 0x12, 0x04, 0x56, 0},
                new T_TerminalUpdateAns(1, 2, "123", "4567", 0).encode());

        T_LocationReport report = new T_LocationReport();
        report.setLatitude(22.543096);
        report.setSpeed(60.5f);
        report.setDirection(90);
        body = new T_VehicleControlAns(7, report).encode();
        // 30 = 2-byte reply serial + 28-byte location basic info.
        assertEquals(30, body.length);
        // Latitude sits at 2 + 4 (alarm) + 4 (status) = offset 10, as degrees × 10^6: 22.543096 →
        // 22543096 = 0x0157FAF8.
        assertArrayEquals(new byte[]{0x01, 0x57, (byte) 0xFA, (byte) 0xF8}, Arrays.copyOfRange(body, 10, 14));
        // Offset 20 holds speed in 0.1 km/h (60.5 → 605 = 0x025D), followed by direction 90 =
        // 0x005A.
        assertArrayEquals(new byte[]{0x02, 0x5D, 0x00, 0x5A}, Arrays.copyOfRange(body, 20, 24));
    }
}
