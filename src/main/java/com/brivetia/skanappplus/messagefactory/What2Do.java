/*
 * Names steps as plain constants without numeric codes, so their ordinals follow declaration order
 * and shift if constants are inserted or reordered.
 */
package com.brivetia.skanappplus.messagefactory;

public enum What2Do {
    Nothing,
    CreateTcpIn,
    Wait4TcpInIsReady,
    ReadFirstMessage,
    ParseHandshake,
    CreateTcpOut,
    Wait4TcpOutIsReady,
    SendAck,
    SendHandshake,
    Wait4Ack,
    ParseHandshakeAck,
    DoWork,
    ExitWithError,
    EndWithErrorInvalidHost,
}
