/*
 * Numbers the counter events with fixed int codes and converts both ways: getValue gives a
 * constant's code, and fromValue finds the constant for a code through a static map, returning
 * null when no constant has it.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.HashMap;
import java.util.Map;

public enum CounterType {
    /**
     * Codes are not contiguous: 1, 17, 23 and 40 have no constant, so fromValue on any of them, or
     * on a value above 58, returns null.
     */
    Unknown(0),
    Ready4OCRImage(2),
    UserLoggedOn(3),
    UserLoggedOff(4),
    Ready4FaxOut(5),
    Ready4EmailOut(6),
    ShareAdded(7),
    ShareChanged(8),
    ShareDeleted(9),
    Beep(10),
    ResetServiceAutoStore(11),
    InstanceNameChanged(12),
    GetServiceInfo(13),
    GetServiceInfoAutoStoreReply(14),
    ServiceInfoAutoStoreUpdated(15),
    GetServiceInfoOCRReply(16),
    GetServiceInfoEmailReply(18),
    GetServiceInfoFaxReply(19),
    GetServiceInfoBackupReply(20),
    ServiceEmailDown(21),
    ServiceFaxDown(22),
    ServiceAutoStoreDown(24),
    ServiceOCRDown(25),
    ServiceBackupDown(26),
    GetDbInfo(27),
    GetDbInfoReply(28),
    GetFilePartitionInfo(29),
    GetFilePartitionInfoReply(30),
    HostIsDown(31),
    HostIsUp(32),
    SqlInstanceDown(33),
    SqlInstancesUp(34),
    DoBackupNow(35),
    DoBackupNowReplyNACK(36),
    DoBackupNowReplyACK(37),
    DoBackupNowReplyProgress(38),
    DoBackupNowReplyComplete(39),
    ResetServiceBackup(41),
    ResetServiceEmail(42),
    ResetServiceFax(43),
    ResetServiceOCR(44),
    Ricochet(45),
    EmailArrived(46),
    DoExportNow(47),
    DoExportNowReplyNACK(48),
    DoExportNowReplyACK(49),
    DoExportNowReplyProgress(50),
    DoExportNowReplyComplete(51),
    DoRestoreNow(52),
    GetScannerInfo(53),
    GetScannerInfoReply(54),
    FaxJobStatus(55),
    EmailJobStatus(56),
    FaxArrived(57),
    FaxInBlockChanged(58);

    private int value;
    private CounterType(int value) {
        this.value = value;
    }
    public int getValue(){
        return value;
    }
    /**
     * Keyed by code, not by ordinal; the two already differ at the second constant, where
     * Ready4OCRImage has ordinal 1 and code 2.
     */
    private static final Map<Integer, CounterType> byValue = new HashMap<Integer, CounterType>();

    public static CounterType fromValue(int value) {
        return byValue.get(value);
    }

    static {
        // Populated in a static block because the constructor runs before this map is initialized.
        for (CounterType myType : CounterType.values()) {
            byValue.put(myType.value, myType);
        }
    }
}
