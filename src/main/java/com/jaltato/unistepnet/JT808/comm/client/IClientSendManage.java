/*
 * Lists the requests a client can make of the link service. They cover platform link control
 * (createLink, queryLinkState, disConnectLink), taxi order and driver calls, sign-in, sign-out and
 * operation reports, status and alarm messages, and vehicle I/O such as serial, CAN, screen,
 * amplifier and wake-up settings. The methods that return boolean give the caller a result; the
 * others return nothing. send and sendMms take a BaseMessageBean that is already built.
 */
package com.jaltato.unistepnet.JT808.comm.client;

import com.jaltato.unistepnet.JT808.bean.Location_AlarmFlag;
import com.jaltato.unistepnet.JT808.bean.Location_TerminalState;
import com.jaltato.unistepnet.JT808.bean.T_OperationDataReport;
import com.jaltato.unistepnet.JT808.bean.T_SignInReport;
import com.jaltato.unistepnet.JT808.bean.T_SignOutReport;
import com.jaltato.unistepnet.JT808.comm.common.BaseMessageBean;
import com.jaltato.unistepnet.JT808.common.IpInfo;

/**
 * Client side of the link service: each call becomes a BaseMessageBean broadcast.
 */
public interface IClientSendManage {
    void ARMstateSynchro(byte type);
    void ChekTaxiClock(String str);
    void askQuestionAns(int id, int answer);
    /**
     * Takes an IpInfo, the same type that IConnectListener.linkStateNotify hands back.
     */
    void createLink(IpInfo ipinfo);
    void disConnectLink(int id);
    void driverAnswerOrder(int businessId);
    void driverCancelOrder(int businessId, int cause);
    void eventReport(int id);
    void operationDataReport(T_OperationDataReport t_operationDataReport);
    void orderFinishEnsure(int businessId);
    void powerAmplifier(byte controlStatus);
    void queryElectricity(byte dateType);
    void queryIOState(byte IoType);
    void queryLinkState(int id);
    void queryPulseSignal();
    void quryTaxiFreight();
    void quryTaxiHistory(int hourNumber);
    void quryTaxiState(String stateMsg);
    void screenBacklight(byte controlStatus);
    void screenBrightness(byte lightnessCoef);
    void signInReport(T_SignInReport t_signInReport);
    void signOutReport(T_SignOutReport t_signOutReport);
    boolean sendCanDatas(byte[] canDatas);
    /**
     * The serial senders take the serialSpread byte ahead of the payload, as setBaudRate does.
     */
    boolean sendRS232(byte serialSpread, byte[] rS232Datas);
    boolean sendRS485(byte serialSpread, byte[] rS485Datas);
    void sendStateMsg(Location_TerminalState message);
    void sendWarnMsg(Location_AlarmFlag message);
    boolean setAccOffTime(int duration);
    boolean setBaudRate(byte serialSpread, byte baudRate);
    boolean setIOState(byte splitNumber, byte state);
    boolean setWakeupFrequency(int duration);
    void sendMms(BaseMessageBean baseMessageBean);
    void send(BaseMessageBean baseMessageBean);
}
