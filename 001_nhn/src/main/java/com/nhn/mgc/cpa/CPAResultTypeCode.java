package com.nhn.mgc.cpa;

/**
 * The enum Cpa type code.
 */
public enum CPAResultTypeCode {

    /**
     * 성공
     */
    SUCCESS("0", "성공"),
    /**
     * CPA 프로모션 정보를 찾을 수 없습니다
     */
    CPA_NOT_FOUND("100", "CPA 프로모션 정보를 찾을 수 없습니다"),
    /**
     * 이벤트가 종료되었습니다
     */
    INVALID_CPA("101", "이벤트가 종료되었습니다"),
    /**
     * 앱을 찾을 수 없습니다
     */
    APP_NOT_FOUND("103", "앱을 찾을 수 없습니다"),
    /**
     * 내부 처리 중 오류 발생
     */
    INTERNAL_ERROR("104", "내부 처리 중 오류 발생"),
    /**
     * 파라미터가 유효하지 않습니다
     */
    INVALID_PARAMETER("105", "파라미터가 유효하지 않습니다"),
    /**
     * 이미 혜택을 받으셨습니다
     */
    ALREADY_GIVE("106", "이미 혜택을 받으셨습니다"),
    /**
     * 프로모션을 진행하는 스토어가 아닙니다
     */
    STORE_NOT_SUPPORT("107", "프로모션을 진행하는 스토어가 아닙니다"),
    /**
     * 목표달성 지급 다음에 받기
     */
    CPA_CANCEL("997", "목표달성 지급 다음에 받기"),
    /**
     * 마일리지 지급시 오류가 발생했습니다
     */
    MILEAGE_ERROR("998", "마일리지 지급시 오류가 발생했습니다"),
    /**
     * 알 수 없는 오류가 발생했습니다
     */
    UNKNOWN_ERROR("999", "알 수 없는 오류가 발생했습니다"),



    // add ConsumeExchange Error Code in here
    /**
     * #API_REQUEST_ERROR# API 요청후 받은 응답 status code가 200이 아닙니다.
     */
    API_STATUS_ERROR("1001","#API_REQUEST_ERROR# API 요청후 받은 응답 status code가 200이 아닙니다.");

    /**
     * The string received as resultCode and matched by getCpaTypeCode. Codes must stay unique,
     * because the first match in declaration order wins.
     */
    private String code;

    private String description;

    private CPAResultTypeCode(String code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Gets code.
     *
     * @return the code
     */
    public String getCode() {
        return code;
    }

    /**
     * Gets description.
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }


    /**
     * <p>
     * <strong>Method ID:</strong> getCpaTypeCode
     * <p>
     * <strong>Method 설명:</strong>String Code값을 CPAResultTypeCode Enum으로 변환
     * <p>
     * 일치하는 code가 없으면 UNKNOWN_ERROR를 반환
     */
    public static CPAResultTypeCode getCpaTypeCode(String code){

        // Scans every constant on each call. A null code matches nothing, because equals is called
        // on the constant's own code, and yields UNKNOWN_ERROR.
        for (CPAResultTypeCode cpaResultTypeCode : CPAResultTypeCode.values()) {
            if (cpaResultTypeCode.getCode().equals(code)){
                return cpaResultTypeCode;
            }
        }
        return UNKNOWN_ERROR;
    }
}
