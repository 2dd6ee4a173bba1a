/*
 * Wraps each terminal request in a BaseMessageBean with a fixed numeric type and broadcasts it
 * with the bean under the "object" extra. sendMms sends on the MMSLink client action and send uses
 * the NETLink client action, mirroring the two server actions that ClientReceiveManage listens to.
 * Nothing here waits for a reply. Any answers arrive later as broadcasts on the receive side.
 */
package com.jaltato.unistepnet.JT808.comm.client;

import android.content.Context;
import android.content.Intent;

import com.jaltato.unistepnet.JT808.bean.Location_AlarmFlag;
import com.jaltato.unistepnet.JT808.bean.Location_TerminalState;
import com.jaltato.unistepnet.JT808.bean.T_AskQuestionAns;
import com.jaltato.unistepnet.JT808.bean.T_DriverCancleOrder;
import com.jaltato.unistepnet.JT808.bean.T_OperationDataReport;
import com.jaltato.unistepnet.JT808.bean.T_SignInReport;
import com.jaltato.unistepnet.JT808.bean.T_SignOutReport;
import com.jaltato.unistepnet.JT808.comm.common.BaseMessageBean;
import com.jaltato.unistepnet.JT808.common.IpInfo;

import java.util.Hashtable;

public class ClientSendManageImpl implements IClientSendManage{

    /**
     * Used only to send broadcasts. The sending methods keep no other state, so they can be called
     * in any order.
     */
    private Context context;

    public ClientSendManageImpl(Context context){
        this.context = context;
    }

    @Override
    public void ARMstateSynchro(byte type) {
        sendMms(new BaseMessageBean(40969,type));
    }

    @Override
    public void ChekTaxiClock(String str) {
        sendMms(new BaseMessageBean(45317,str));
    }

    @Override
    public void askQuestionAns(int id, int answer) {
        // A request with two values is packed into one object such as T_AskQuestionAns, because a
        // bean carries a single payload.
        send(new BaseMessageBean(770,new T_AskQuestionAns(id,answer)));
    }

    @Override
    public void createLink(IpInfo ipinfo) {
        send(new BaseMessageBean(28945,ipinfo));
    }

    @Override
    public void disConnectLink(int id) {
        send(new BaseMessageBean(28946,id));
    }

    @Override
    public void driverAnswerOrder(int businessId) {
        send(new BaseMessageBean(2816,businessId));
    }

    @Override
    public void driverCancelOrder(int businessId, int cause) {
        send(new BaseMessageBean(2824,new T_DriverCancleOrder(businessId,cause)));
    }

    @Override
    public void eventReport(int id) {
        send(new BaseMessageBean(769,id));
    }

    @Override
    public void operationDataReport(T_OperationDataReport t_operationDataReport) {
        send(new BaseMessageBean(2821,t_operationDataReport));
    }

    @Override
    public void orderFinishEnsure(int businessId) {
        send(new BaseMessageBean(2823,businessId));
    }

    @Override
    public void powerAmplifier(byte controlStatus) {
        sendMms(new BaseMessageBean(40972,controlStatus));
    }

    @Override
    public void queryElectricity(byte dateType) {
        sendMms(new BaseMessageBean(40963,dateType));
    }

    @Override
    public void queryIOState(byte IoType) {
        sendMms(new BaseMessageBean(40967,IoType));
    }

    @Override
    public void queryLinkState(int id) {
        send(new BaseMessageBean(28947,id));
    }

    @Override
    public void queryPulseSignal() {
        // The request takes no argument, so a fixed 0 fills the payload.
        sendMms(new BaseMessageBean(40968,0));
    }

    @Override
    public void quryTaxiFreight() {
        sendMms(new BaseMessageBean(45315,0));
    }

    @Override
    public void quryTaxiHistory(int hourNumber) {
        sendMms(new BaseMessageBean(45316,hourNumber));
    }

    @Override
    public void quryTaxiState(String stateMsg) {
        sendMms(new BaseMessageBean(45312,stateMsg));
    }

    @Override
    public void screenBacklight(byte controlStatus) {
        sendMms(new BaseMessageBean(40970,controlStatus));
    }

    @Override
    public void screenBrightness(byte lightnessCoef) {
        sendMms(new BaseMessageBean(40971,lightnessCoef));
    }

    @Override
    public void signInReport(T_SignInReport t_signInReport) {
        send(new BaseMessageBean(2819,t_signInReport));
    }

    @Override
    public void signOutReport(T_SignOutReport t_signOutReport) {
        send(new BaseMessageBean(2820,t_signOutReport));
    }

    @Override
    public boolean sendCanDatas(byte[] canDatas) {
        // Returns true as soon as the broadcast is handed to the system. sendBroadcast reports no
        // delivery result, so the value says nothing about whether any receiver acted on it.
        sendMms(new BaseMessageBean(40973,canDatas));
        return true;
    }

    @Override
    public boolean sendRS232(byte serialSpread, byte[] rS232Datas) {
        // A one-entry Hashtable pairs the serial port with its data so both travel as one payload.
        // For example, port 1 with bytes {0x01, 0x02} gives {1 -> [1, 2]}. Hashtable.put throws
        // NullPointerException for a null value, so a null data array fails here before anything
        // is sent.
        Hashtable<Byte,byte[]> hashtable = new Hashtable<>();
        hashtable.put(serialSpread,rS232Datas);
        sendMms(new BaseMessageBean(40974,hashtable));
        return true;
    }

    @Override
    public boolean sendRS485(byte serialSpread, byte[] rS485Datas) {
        Hashtable<Byte,byte[]> hashtable = new Hashtable<>();
        hashtable.put(serialSpread,rS485Datas);
        sendMms(new BaseMessageBean(40975,hashtable));
        return true;
    }

    @Override
    public void sendStateMsg(Location_TerminalState message) {
        send(new BaseMessageBean(28955,message));
    }

    @Override
    public void sendWarnMsg(Location_AlarmFlag message) {
        send(new BaseMessageBean(28954,message));
    }

    @Override
    public boolean setAccOffTime(int duration) {
        sendMms(new BaseMessageBean(41728,duration));
        return true;
    }

    @Override
    public boolean setBaudRate(byte serialSpread, byte baudRate) {
        // Uses the same one-entry map as the serial sends, keyed by port with the baud rate byte
        // as the value.
        Hashtable<Byte,Byte> hashtable = new Hashtable<>();
        hashtable.put(serialSpread,baudRate);
        sendMms(new BaseMessageBean(41216,hashtable));
        return true;
    }

    @Override
    public boolean setIOState(byte splitNumber, byte state) {
        Hashtable<Byte,Byte> hashtable = new Hashtable<>();
        hashtable.put(splitNumber,state);
        sendMms(new BaseMessageBean(41472,hashtable));
        return true;
    }

    @Override
    public boolean setWakeupFrequency(int duration) {
        sendMms(new BaseMessageBean(41984,duration));
        return true;
    }

    @Override
    public void sendMms(BaseMessageBean baseMessageBean){
        // Only receivers that filter on this exact action string see the message, and the extra
        // key must stay "object" to match the receive side.
        Intent intent = new Intent("Com.MMSLink.Protocol.Client");
        intent.putExtra("object",baseMessageBean);
        context.sendBroadcast(intent);
    }

    @Override
    public void send(BaseMessageBean baseMessageBean){
        // Differs from sendMms only in the action, which routes the bean to the NETLink side.
        // Which path a request takes is fixed by each method above.
        Intent intent = new Intent("Com.NETLink.Protocol.Client");
        intent.putExtra("object",baseMessageBean);
        context.sendBroadcast(intent);
    }
}
