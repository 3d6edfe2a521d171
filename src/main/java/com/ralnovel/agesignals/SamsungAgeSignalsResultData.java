package com.ralnovel.agesignals;

/**
 * A success carries the Galaxy Store's user status, age bounds and approval date; a failure
 * carries only errorMessage.
 */
public class SamsungAgeSignalsResultData {
    public boolean success;
    public String userStatus;
    public Integer ageLower;                   // null when absent or unparseable
    public Integer ageUpper;                   // null when absent or unparseable
    public String mostRecentApprovalDate;      // the provider's raw string
    public String errorMessage;                // null on success

    /**
     * Private so instances come only from success() or failure().
     */
    private SamsungAgeSignalsResultData() {}

    public static SamsungAgeSignalsResultData success(
            String userStatus,
            Integer ageLower,
            Integer ageUpper,
            String mostRecentApprovalDate) {
        SamsungAgeSignalsResultData r = new SamsungAgeSignalsResultData();
        r.success = true;
        r.userStatus = userStatus;
        r.ageLower = ageLower;
        r.ageUpper = ageUpper;
        r.mostRecentApprovalDate = mostRecentApprovalDate;
        return r;
    }

    public static SamsungAgeSignalsResultData failure(String message) {
        SamsungAgeSignalsResultData r = new SamsungAgeSignalsResultData();
        r.success = false;
        r.errorMessage = message;
        return r;
    }
}
