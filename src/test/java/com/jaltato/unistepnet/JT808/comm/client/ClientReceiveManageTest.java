/*
 * Tests ClientReceiveManage against a ContextWrapper that records the registered receivers and
 * their flags. It delivers server broadcasts by calling each recorded receiver directly. One test
 * removes one of two listeners and checks the other still gets messages, and that removing both
 * leaves no receiver. The other test checks the not-exported flag, and that an intent without a
 * message is ignored.
 */
package com.jaltato.unistepnet.JT808.comm.client;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import com.jaltato.unistepnet.JT808.bean.P_DriverAnswerOrderAns;
import com.jaltato.unistepnet.JT808.bean.P_OrderSendDown;
import com.jaltato.unistepnet.JT808.comm.common.BaseMessageBean;
import com.jaltato.unistepnet.JT808.common.IpInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Broadcasts from the link service reach every listener still registered. */
@RunWith(RobolectricTestRunner.class)
public class ClientReceiveManageTest {

    /**
     * Receivers the manager registered, in order; unregisterReceiver removes them, so the size
     * tells how many are still live.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * The flag passed on each registerReceiver call.
     */
    private final List<Integer> flags = new ArrayList<>();

    /**
     * With a null base context, only these two overridden methods work.
     */
    private final ContextWrapper context = new ContextWrapper(null) {
        @Override
        public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flag) {
            receivers.add(receiver);
            flags.add(flag);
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
        // Loops over a copy, so a receiver that unregisters while handling cannot disturb the
        // loop.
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
        // 35592 is 0x8B08, the type LinkService broadcasts with a cancelled order's business id;
        // the call listener must still get it after the connect-state listener is gone.
        broadcast(35592, 7);
        assertEquals(1, cancelled.size());

        manage.unRegisterCallListener();
        // With both listeners gone, no receiver may stay registered.
        assertEquals(0, receivers.size());
    }

    @Test
    public void onlyTheAppsOwnBroadcastsReachTheReceiverAndOneWithoutAMessageIsIgnored() {
        List<IpInfo> states = new ArrayList<>();
        new ClientReceiveManage(context).registerConnectStateListener(states::add);
        // A single registration, made with RECEIVER_NOT_EXPORTED.
        assertEquals(Arrays.asList(Context.RECEIVER_NOT_EXPORTED), flags);

        // An intent with no "object" extra must not reach the listener.
        receivers.get(0).onReceive(context, new Intent("Com.NETLink.Protocol.Server"));
        assertEquals(0, states.size());
    }
}
