/*
 * Builds and parses the 0x8301 event-setting body: a one-byte count followed by that many entries,
 * each one type byte and 20 bytes of GBK content. So n events take 1 + 21n bytes, 64 for three.
 * encode writes eventCount as given and then every item in eventList, so the caller must keep the
 * two in agreement. decode reads the count first and builds a new list with one item per counted
 * entry. EventItem holds a single entry and serves both directions.
 */
package com.jaltato.unistepnet.JT808.bean;

import com.jaltato.unistepnet.JT808.common.BcdUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 消息ID: 0x8301
 */
public class P_EventSet extends BaseBean
{
    /** 事件个数 */
    private int eventCount;

    /** 事件列表 */
    private List<EventItem> eventList;

    public P_EventSet()
    {
    }

    /**
     * 把该对象转换为字节数组
     */
    @Override
    public byte[] encode()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            // The count is written independently of eventList.size(); a count of 2 with a
            // three-item list still writes three items, which decode would read as only two.
            dos.writeByte(eventCount);
            // eventList must not be null here; the resulting NullPointerException is not an
            // IOException, so it escapes encode instead of producing null.
            for (EventItem item: eventList)
            {
                dos.writeByte(item.type);
                // Content is fixed at 20 GBK bytes per item, and decode relies on that exact
                // stride to find the next type byte.
                byte[] strBytes = BcdUtil.toFixedBytes(item.content, "GBK", 20);
                dos.write(strBytes);
            }
            dos.flush();
            return baos.toByteArray();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                baos.close();
                dos.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 把字节数组转换成对象
     */
    @Override
    public Object decode(byte[] bs)
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(bs);
        DataInputStream disr = new DataInputStream(bais);
        try
        {
            // Signed read: a count byte of 0x80 or above is negative, so the loop below runs zero
            // times and the list stays empty.
            eventCount = disr.readByte();
            // A fresh list replaces any list held before, even if reading later fails, in which
            // case it holds only the items completed so far.
            eventList = new ArrayList<EventItem>();
            for (int i=0; i<eventCount; i++)
            {
                EventItem item = new EventItem();
                item.setType(disr.readByte());
                byte[] bsContent = new byte[20];
                // On a short body read leaves unfilled bytes zero; once the stream is exhausted,
                // the next readByte throws EOFException, caught below.
                disr.read(bsContent);
                // Content is not trimmed, so any filler written by toFixedBytes stays in the
                // string.
                item.setContent(new String(bsContent, "GBK"));
                eventList.add(item);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                bais.close();
                disr.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return this;
    }

    /** 获取该类的消息ID */
    @Override
    public int getMessageId()
    {
        return 0x8301;
    }

    @Override
    public int getSerialNumber()
    {
        return serialNumber;
    }

    @Override
    public String getSmsPhonenumber()
    {
        return smsPhonenumber;
    }

    @Override
    public int getTcpId()
    {
        return tcpId;
    }

    @Override
    public int getTransportId()
    {
        return transportId;
    }

    @Override
    public void setSerialNumber(int serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    @Override
    public void setSmsPhonenumber(String smsPhonenumber)
    {
        this.smsPhonenumber = smsPhonenumber;
    }

    @Override
    public void setTcpId(int tcpId)
    {
        this.tcpId = tcpId;
    }

    @Override
    public void setTransportId(int transportId)
    {
        this.transportId = transportId;
    }

    public int getEventCount()
    {
        return eventCount;
    }

    @Override
    public String toString()
    {
        return "P_EventSet{" +
                "eventCount=" + eventCount +
                ", eventList=" + eventList +
                '}';
    }

    public List<EventItem> getEventList()
    {
        return eventList;
    }

    public void setEventCount(int eventCount)
    {
        this.eventCount = eventCount;
    }

    public void setEventList(List<EventItem> eventList)
    {
        this.eventList = eventList;
    }

    /**
     * 事件项信息
     */
    public static class EventItem implements Serializable
    {
        /** 事件ID  BYTE[1] */
        private int type;

        /** 事件内容 */
        private String content;

        public EventItem()
        {

        }

        public String getContent()
        {
            return content;
        }

        public int getType()
        {
            return type;
        }

        public void setContent(String content)
        {
            this.content = content;
        }

        public void setType(int type)
        {
            this.type = type;
        }
    }

    public P_EventSet(byte[] bs)
    {
        this.decode(bs);
    }

    /**
     * The list is stored as passed, so later changes to it show up in encode, and eventCount is
     * not checked against its size.
     */
    public P_EventSet(int eventCount, List<EventItem> eventList)
    {
        this.eventCount = eventCount;
        this.eventList = eventList;
    }
}
