package com.ixvatro.efa.social.disruptions.data;

/** The community service's answer to a new report: its error code (0 = stored, 14 = unknown user). */
public class CreateReportResponse {
    private final int errorCode;

    public CreateReportResponse(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
