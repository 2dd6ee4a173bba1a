/*
 * Pairs a register method with an argumentless unRegister method for each of the six listener
 * kinds in IClientReceiveListener; SetAction takes a single flag of its own.
 */
package com.jaltato.unistepnet.JT808.comm.client;

/**
 * Routes the link service's messages to the registered listeners.
 */
public interface IClientReceiveManage {
    void SetAction(boolean enabled);
    void registerCallListener(IClientReceiveListener.ICallListener callListener);
    void registerConnectStateListener(IClientReceiveListener.IConnectListener connectListener);
    void registerMsgListener(IClientReceiveListener.IMsgListener msgListener);
    void registerOperationListener(IClientReceiveListener.IOperationListener operationListener);
    void registerPhoneListener(IClientReceiveListener.IPhoneListener phoneListener);
    void registerPushCardListener(IClientReceiveListener.IPushCardListener pushCardListener);
    /**
     * Takes no listener, so a client removes a listener by its kind rather than by instance.
     */
    void unRegisterCallListener();
    void unRegisterConnectStateListener();
    void unRegisterMsgListener();
    void unRegisterOperationListener();
    void unRegisterPhoneListener();
    void unRegisterPushCardListener();
}
