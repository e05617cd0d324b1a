/*
 * Integer result codes grouped into ranges. Network codes run from 1024 up to the kNwErrorMax
 * marker at 1038, parser codes start at 1124, database codes at 1224 and application codes at
 * 2048.
 */
package com.nhn.android.data;

public interface DataConstant {

    final static int kNetworkErrorStart =   1024;
    /**
     * This has the same value as kNetworkErrorStart, so comparing against that marker cannot tell
     * the two apart.
     */
    final static int kRecvReturnZero =      1024;
    final static int kRecvReturnFail =      1025;
    final static int kRecvEnd =             1026;
    final static int kRecvBufOverflow =     1027;
    final static int kSendFail =            1028;
    final static int kConnectFail =         1029;
    final static int kRecvReturnSuccess =   1030;
    final static int kUrlEncodingFail =     1031;
    final static int kConnectTimeout =      1032;
    final static int kHttpsBlockingIOSuccess =      1033;
    final static int kNwErrorByExceptionRemoveAllSession =      1034;
    final static int kNwTimeout = 1035;
    final static int kNwRetry = 1036;
    final static int kRecvEndSaveSockCh =   1037;
    final static int kNwErrorMax =          1038;
    final static int kDataParserErrorStart =        1124;
    final static int kParsingFail =                 1125;
    final static int kDataBaseErrorStart =          1224;
    final static int kDataBaseFail =                1225;

    final static int kDataInvalid =                 1226;

    final static int APP_ERROR_START =              2048;
    /**
     * Evaluates to 2049, the first code after the application range start.
     */
    final static int OUT_OF_MEMORY_ERROR =          APP_ERROR_START + 1;
}
