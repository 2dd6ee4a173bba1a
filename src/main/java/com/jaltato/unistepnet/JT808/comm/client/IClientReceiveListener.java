/*
 * Groups the callback interfaces a client implements to hear from the link service, one per area:
 * orders, text and events, phone, link state, sign-in and sign-out, and operation data. Each
 * interface is registered on its own through IClientReceiveManage, so a client implements only the
 * areas it needs.
 */
package com.jaltato.unistepnet.JT808.comm.client;

import com.jaltato.unistepnet.JT808.bean.P_DriverAnswerOrderAns;
import com.jaltato.unistepnet.JT808.bean.P_EventSet;
import com.jaltato.unistepnet.JT808.bean.P_OrderSendDown;
import com.jaltato.unistepnet.JT808.bean.P_PhoneBookSet;
import com.jaltato.unistepnet.JT808.bean.P_TextIssued;
import com.jaltato.unistepnet.JT808.common.IpInfo;

/**
 * The listeners ClientReceiveManage calls, one per kind of message.
 */
public interface IClientReceiveListener {

    interface ICallListener {
        void orderSendDown(P_OrderSendDown order);

        void answerOrderResponse(int result);

        void answerOrderMsg(P_DriverAnswerOrderAns answer);

        void platformcancelOrder(int businessId);

        void driverCancelOrderAns(int result);
    }

    interface IMsgListener {
        void textSendDown(P_TextIssued text);

        void eventSet(P_EventSet eventSet);
    }

    interface IPhoneListener {
        void callBack(int id, String phoneNumber);

        void setPhoneBook(P_PhoneBookSet phoneBook);
    }

    interface IConnectListener {
        /**
         * Receives an IpInfo, whose linkState is 1 while the link is up and 0 while it is down.
         */
        void linkStateNotify(IpInfo ipInfo);
    }

    interface IPushCardListener {
        void signInReportAns(int result);

        void signOutReportAns(int result);
    }

    interface IOperationListener {
        void operationDataReportAns(int result);
    }
}
