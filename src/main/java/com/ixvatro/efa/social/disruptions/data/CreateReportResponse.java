package com.ixvatro.efa.social.disruptions.data;

/** The community service's answer to a new report: error code (0 = stored, 14 = unknown user) and the new report's id. */
public class CreateReportResponse {
    private final int errorCode;
    private final String reportId;

    public CreateReportResponse(int errorCode, String reportId) {
        this.errorCode = errorCode;
        this.reportId = reportId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The id the service gave the stored report, null when it stored none. */
    public String getReportId() {
        return reportId;
    }
}
