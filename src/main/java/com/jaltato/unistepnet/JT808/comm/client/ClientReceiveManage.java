/*
 * Receives protocol messages sent as Android broadcasts and hands each one to whichever registered
 * listener handles its type. Registering any of the six listener kinds stores it in its own slot
 * and, on first need, creates and registers one shared ClientBroadcastReceiver for two action
 * strings. Unregistering clears that slot, and the receiver is torn down only once every slot is
 * empty. Incoming intents carry a BaseMessageBean under the "object" extra, which dispatchMessage
 * routes by its numeric type, casting the payload to the type that listener expects.
 */
package com.jaltato.unistepnet.JT808.comm.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.jaltato.unistepnet.JT808.bean.P_Callback;
import com.jaltato.unistepnet.JT808.bean.P_DriverAnswerOrderAns;
import com.jaltato.unistepnet.JT808.bean.P_EventSet;
import com.jaltato.unistepnet.JT808.bean.P_OrderSendDown;
import com.jaltato.unistepnet.JT808.bean.P_PhoneBookSet;
import com.jaltato.unistepnet.JT808.bean.P_TextIssued;
import com.jaltato.unistepnet.JT808.comm.common.BaseMessageBean;
import com.jaltato.unistepnet.JT808.common.IpInfo;

public class ClientReceiveManage implements IClientReceiveManage{

    private Context context;
    /**
     * Non-null exactly while registered with the context; the register and unregister methods test
     * it to avoid double registration or unregistering twice.
     */
    private ClientBroadcastReceiver receiver;

    /**
     * Each listener kind has a single slot, so registering a second listener of the same kind
     * replaces the first rather than adding to it.
     */
    private IClientReceiveListener.IConnectListener connectListener;
    private IClientReceiveListener.ICallListener callListener;
    private IClientReceiveListener.IOperationListener operationListener;
    private IClientReceiveListener.IMsgListener msgListener;
    private IClientReceiveListener.IPhoneListener phoneListener;
    private IClientReceiveListener.IPushCardListener pushCardListener;
    /**
     * Written by SetAction; nothing in this class reads it, so it does not affect dispatch here.
     */
    private boolean actionEnabled = false;

    public ClientReceiveManage(Context context){
        this.context = context;
    }

    @Override
    public void SetAction(boolean enabled) {
        actionEnabled = enabled;
    }

    private void registerReceiver(){
        // The filter accepts the same two actions that onReceive switches on, so any intent the
        // filter lets through reaches dispatchIntent.
        IntentFilter intentFilter = new IntentFilter();intentFilter.addAction("Com.MMSLink.Protocol.Server");
        intentFilter.addAction("Com.NETLink.Protocol.Server");

        receiver = new ClientBroadcastReceiver();
        // From Android 13 (TIRAMISU) the non-exported flag keeps other apps from reaching the
        // receiver; earlier versions get the same limit by requiring senders to hold a permission
        // whose name is built from this package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentFilter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public void registerCallListener(IClientReceiveListener.ICallListener callListener) {
        this.callListener = callListener;
        // Only the first registration creates the receiver; later ones just fill their slot, since
        // the one receiver already feeds every listener.
        if (receiver == null){
            registerReceiver();
        }
    }

    @Override
    public void registerConnectStateListener(IClientReceiveListener.IConnectListener connectListener) {
        this.connectListener = connectListener;
        if (receiver == null){
            registerReceiver();
        }
    }

    @Override
    public void registerMsgListener(IClientReceiveListener.IMsgListener msgListener) {
        this.msgListener = msgListener;
        if (receiver == null){
            registerReceiver();
        }
    }

    @Override
    public void registerOperationListener(IClientReceiveListener.IOperationListener operationListener) {
        this.operationListener = operationListener;
        if (receiver == null){
            registerReceiver();
        }
    }

    @Override
    public void registerPhoneListener(IClientReceiveListener.IPhoneListener phoneListener) {
        this.phoneListener = phoneListener;
        if (receiver == null){
            registerReceiver();
        }
    }

    @Override
    public void registerPushCardListener(IClientReceiveListener.IPushCardListener pushCardListener) {
        this.pushCardListener = pushCardListener;
        if (receiver == null){
            registerReceiver();
        }
    }

    // The receiver is shared, so it goes only when the last listener has gone
    private boolean noListener(){
        return callListener == null && connectListener == null && msgListener == null
                && operationListener == null && phoneListener == null && pushCardListener == null;
    }

    @Override
    public void unRegisterCallListener() {
        callListener = null;
        // The receiver != null test stops a second unregisterReceiver call, which Android rejects
        // with an exception, and nulling the field lets a later register call build a fresh
        // receiver.
        if (receiver != null && noListener()){
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void unRegisterConnectStateListener() {
        connectListener = null;
        if (receiver != null && noListener()) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void unRegisterMsgListener() {
        msgListener = null;
        if (receiver != null && noListener()){
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void unRegisterOperationListener() {
        operationListener = null;
        if (receiver != null && noListener()){
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void unRegisterPhoneListener() {
        phoneListener = null;
        if (receiver != null && noListener()){
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void unRegisterPushCardListener() {
        pushCardListener = null;
        if (receiver != null && noListener()){
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public class ClientBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions other than the two filtered ones fall through the switch and are ignored.
            switch (intent.getAction()){
                case "Com.MMSLink.Protocol.Server":
                case "Com.NETLink.Protocol.Server":
                    dispatchIntent(intent);
                    break;
            }
        }

        /**
         * Synchronized on this receiver instance, so two dispatches through the same receiver
         * never run at once.
         */
        private synchronized void dispatchIntent(Intent intent){
            // A missing "object" extra yields null and the intent is dropped; a present extra must
            // be a BaseMessageBean or the cast throws.
            BaseMessageBean bean = (BaseMessageBean)intent.getSerializableExtra("object");
            if (bean != null) {
                dispatchMessage(bean);
            }
        }
    }

    // Routes a message by its id to the matching registered listener
    private void dispatchMessage(BaseMessageBean message){

        // Each case trusts that getData holds the type its listener takes, so a payload of the
        // wrong class throws ClassCastException here. A type with no case, or whose listener slot
        // is null, is dropped silently rather than queued for a later listener.
        switch (message.getType()){

            case 35584:
                if (callListener != null){
                    callListener.orderSendDown((P_OrderSendDown)message.getData());
                }
                break;
            case 28949:
                if (callListener != null){
                    callListener.answerOrderResponse((Integer)message.getData());
                }
                break;
            case 35585:
                if (callListener != null){
                    callListener.answerOrderMsg((P_DriverAnswerOrderAns)message.getData());
                }
                break;
            case 35592:
                if (callListener != null){
                    callListener.platformcancelOrder((Integer)message.getData());
                }
                break;
            case 28950:
                if (callListener != null){
                    callListener.driverCancelOrderAns((Integer)message.getData());
                }
                break;

            // This type and the one two cases below both go to textSendDown with the same payload
            // type, so the listener cannot tell them apart.
            case 33536:
                if (msgListener != null){
                    msgListener.textSendDown((P_TextIssued)message.getData());
                }
                break;
            case 33538:
                if (msgListener != null){
                    msgListener.textSendDown((P_TextIssued)message.getData());
                }
                break;
            case 33537:
                if (msgListener != null){
                    msgListener.eventSet((P_EventSet)message.getData());
                }
                break;


            case 33792:
                if (phoneListener != null){
                    // Only this case unpacks the payload: the P_Callback is split into its id and
                    // phone number before callBack is called.
                    P_Callback callback = (P_Callback) message.getData();
                    phoneListener.callBack(callback.getId(),callback.getPhoneNumber());
                }
                break;
            case 33793:
                if (phoneListener != null){
                    phoneListener.setPhoneBook((P_PhoneBookSet)message.getData());
                }
                break;

            case 28948:
                if (connectListener != null){
                    // Link state is the only message routed to the connect listener, and it
                    // carries an IpInfo payload.
                    connectListener.linkStateNotify((IpInfo)message.getData());
                }
                break;

            case 28952:
                if (pushCardListener != null){
                    // Sign-in and sign-out answers both go to the push-card listener, each
                    // carrying an Integer result.
                    pushCardListener.signInReportAns((Integer)message.getData());
                }

                break;
            case 28953:
                if (pushCardListener != null){
                    pushCardListener.signOutReportAns((Integer)message.getData());
                }
                break;

            case 2821:
                if (operationListener != null){
                    // Operation report answers reach operationListener, the last slot, whose
                    // Integer result is passed straight through.
                    operationListener.operationDataReportAns((Integer)message.getData());
                }
                break;
        }


    }

}
