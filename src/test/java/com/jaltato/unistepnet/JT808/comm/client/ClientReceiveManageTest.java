/*
 * Checks that ClientReceiveManage's listeners are registered and removed one at a time. A
 * ContextWrapper records the registered BroadcastReceivers, and broadcast() delivers a
 * BaseMessageBean intent to each of them, so the test can see which listeners still react and when
 * the receiver list becomes empty.
 */
package com.jaltato.unistepnet.JT808.comm.client;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import com.jaltato.unistepnet.JT808.bean.P_DriverAnswerOrderAns;
import com.jaltato.unistepnet.JT808.bean.P_OrderSendDown;
import com.jaltato.unistepnet.JT808.comm.common.BaseMessageBean;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Broadcasts from the link service reach every listener still registered. */
public class ClientReceiveManageTest {

    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    /**
     * There is no base context. Only register and unregister are overridden to keep the list, so
     * any other context call made by the code under test would fail.
     */
    private final ContextWrapper context = new ContextWrapper(null) {
        @Override
        public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            receivers.add(receiver);
            return null;
        }

        @Override
        public void unregisterReceiver(BroadcastReceiver receiver) {
            receivers.remove(receiver);
        }
    };

    private void broadcast(int type, Object data) {
        Intent intent = new Intent("Com.NETLink.Protocol.Server");
        intent.putExtra("object", new BaseMessageBean(type, data));
        // Iterates over a copy, so a receiver that unregisters during onReceive does not modify
        // the list being looped over.
        for (BroadcastReceiver receiver : new ArrayList<>(receivers)) {
            receiver.onReceive(context, intent);
        }
    }

    @Test
    public void unregisteringOneListenerKeepsTheOthers() {
        final List<Integer> cancelled = new ArrayList<>();
        ClientReceiveManage manage = new ClientReceiveManage(context);
        manage.registerCallListener(new IClientReceiveListener.ICallListener() {
            public void orderSendDown(P_OrderSendDown order) { }
            public void answerOrderResponse(int result) { }
            public void answerOrderMsg(P_DriverAnswerOrderAns answer) { }
            public void platformcancelOrder(int businessId) { cancelled.add(businessId); }
            public void driverCancelOrderAns(int result) { }
        });
        manage.registerConnectStateListener(ipInfo -> { });

        manage.unRegisterConnectStateListener();
        // Type 35592 with data 7 reaches platformcancelOrder. Removing the connect-state listener
        // must leave the call listener receiving.
        broadcast(35592, 7);
        assertEquals(1, cancelled.size());

        manage.unRegisterCallListener();
        // Once both listeners are removed, no receiver remains registered.
        assertEquals(0, receivers.size());
    }
}
