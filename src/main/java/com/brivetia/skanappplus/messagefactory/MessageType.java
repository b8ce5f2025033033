/*
 * Defines the message kinds by fixed int codes in two bands, 0 to 44 and 1000 to 1069, and
 * converts between constants and codes; fromValue resolves a code through a map built once by the
 * static block, so an unlisted code yields null rather than Unknown.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.HashMap;
import java.util.Map;

public enum MessageType {
    Unknown(0),
    NotAMessage(1),
    CreateHandshakeClient(2),
    CreateHandshakeHost(3),
    Quit(4),
    HeartBeat(5),
    HostIsUp(6),
    HostIsDown(7),
    Reserved(8),
    FileGetImage(9),
    FileGetImageReply(10),
    CreateFilePartition(11),
    FilePartitionChanged(12),
    FilePartitionRemoved(13),
    HostCounter(14),
    StartMonitorFolder(15),
    StartMonitorFolderAck(16),
    StartMonitorFolderReply(17),
    StopMonitorFolder(18),
    StopMonitorFolderAck(19),
    Ack(20),
    GetFolders(21),
    GetFoldersReply(22),
    Error(23),
    /**
     * Code 24 has no constant, so fromValue(24) returns null.
     */
    GetFileFromPartition(25),
    GetFileFromPartitionReply(26),
    GetFolderFile(27),
    GetFolderFileReply(28),
    CustomCounter(29),
    SqlInstanceListChanged(30),
    CreateFolder(31),
    CreateFolderReply(32),
    DeleteFolderFile(33),
    DeleteFolderFileReply(34),
    SqlInstanceIsUp(35),
    SqlInstanceIsDown(36),
    HelpTopic(37),
    Confirm(38),
    SplitFile(39),
    SplitFileReply(40),
    Scan(41),
    ScanReply(42),
    ScannerStatus(43),
    FilePartitionAdded(44),
    /**
     * The second band starts at 1000; in it most requests have a reply one code higher, e.g.
     * GetDBs 1000 and GetDBsReply 1001.
     */
    GetDBs(1000),
    GetDBsReply(1001),
    GetGlobalDBs(1002),
    GetGlobalDBsReply(1003),
    GetLanguages(1004),
    GetLanguagesReply(1005),
    GetFormTextValues(1006),
    GetFormTextValuesReply(1007),
    DoLogOn(1008),
    DoLogOnReply(1009),
    GetUserGroups(1010),
    GetUserGroupsReply(1011),
    GetCategories(1012),
    GetCategoriesReply(1013),
    GetFolderContents(1014),
    GetFolderContentsReply(1015),
    GetHostNames(1016),
    GetHostNamesReply(1017),
    SaveFileToPartition(1018),
    SaveFileToPartitionReply(1019),
    ArchiveFileFromPartition(1020),
    ArchiveFileFromPartitionReply(1021),
    DeleteFileFromPartition(1022),
    DeleteFileFromPartitionReply(1023),
    GetHostInfo(1024),
    GetHostInfoReply(1025),
    CloneFilePartition(1026),
    CloneFilePartitionReply(1027),
    SaveFileToDisk(1028),
    SaveFileToDiskReply(1029),
    ExportFileToDisk(1030),
    ExportFileToDiskReply(1031),
    DoChunkTransfer(1032),
    DoChunkTransferReply(1033),
    SaveChunkToDisk(1034),
    SaveChunkToDiskReply(1035),
    QueryFileDataSource(1036),
    QueryFileDataSourceReply(1037),
    /**
     * Login, MobileHostIsUp and MobileHostIsDown break the even request, odd reply pattern, and
     * 1041 is skipped, so the pairs from SaveClassifyContent 1042 on again start at an even code.
     */
    Login(1038),
    MobileHostIsUp(1039),
    MobileHostIsDown(1040),
    SaveClassifyContent(1042),
    SaveClassifyContentReply(1043),
    FindContent(1044),
    FindContentReply(1045),
    NotifyInstanceAvailability(1046),
    NotifyInstanceAvailabilityReply(1047),
    CALL2OPEN_CHANNEL2_ON_PORT(1048),
    CALL2OPEN_CHANNEL2_ON_PORT_REPLY(1049),
    ConvertToPDF(1050),
    ConvertToPDFReply(1051),
    DoCategory(1052),
    DoCategoryReply(1053),
    DoCategoryGroup(1054),
    DoCategoryGroupReply(1055),
    DeleteCategory(1056),
    DeleteCategoryReply(1057),
    DeleteCategoryGroup(1058),
    DeleteCategoryGroupReply(1059),
    GetContentDetails(1060),
    GetContentDetailsReply(1061),
    ChangePassword(1062),
    ChangePasswordReply(1063),
    GetFolderFileChunk(1064),
    GetFolderFileChunkReply(1065),
    SaveFolderFileChunkToDisk(1066),
    SaveFolderFileChunkToDiskReply(1067),
    GetRoundTripTime(1068),
    GetRoundTripTimeReply(1069);

    /**
     * Final, so a constant's code cannot change after the map is built.
     */
    private final int value;

    private MessageType(int value) {
        this.value = value;
    }

    public int getValue(){
        return value;
    }

    private static final Map<Integer, MessageType> byValue = new HashMap<Integer, MessageType>();

    /**
     * The int is boxed to an Integer key; codes between 45 and 999, such as 500, return null.
     */
    public static MessageType fromValue(int value) {
        return byValue.get(value);
    }

    static {
        // Runs after every constant and the map exist; the insert cannot go in the constructor,
        // where Java forbids touching this static field because constants are built before it is
        // initialized.
        for (MessageType myType : MessageType.values()) {
            byValue.put(myType.value, myType);
        }
    }

}
