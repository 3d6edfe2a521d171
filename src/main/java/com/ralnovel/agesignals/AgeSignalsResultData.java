/*
 * Holds the outcome of one Play age-signals request; the success and failure factories set the
 * success flag and fill only the fields that belong to that outcome.
 */
package com.ralnovel.agesignals;

public class AgeSignalsResultData {
    public boolean success;
    public Integer accessStatus;                 // matches AndroidAgeSignals.ACCESS_STATUS_*
    public Integer significantChangeStatus;      // matches AndroidAgeSignals.SIGNIFICANT_CHANGE_*; null if not read
    public Integer ageLower;                   // null when not shared / not read
    public Integer ageUpper;                   // null when absent
    public String installID;                     // null when absent
    public Integer errorCode;                    // AgeSignalsException code on failure

    /**
     * Private so instances come only from success or failure, which keeps the success flag
     * consistent with the fields that are set.
     */
    private AgeSignalsResultData() {}

    public static AgeSignalsResultData success(
            int accessStatus,
            Integer significantChangeStatus,
            Integer ageLower,
            Integer ageUpper,
            String installID) {
        AgeSignalsResultData r = new AgeSignalsResultData();
        r.success = true;
        r.accessStatus = accessStatus;
        r.significantChangeStatus = significantChangeStatus;
        r.ageLower = ageLower;
        r.ageUpper = ageUpper;
        r.installID = installID;
        return r;
    }

    /**
     * Leaves accessStatus, ages, installID and significantChangeStatus null; errorCode itself may
     * be null when the failure carried no code.
     */
    public static AgeSignalsResultData failure(Integer errorCode) {
        AgeSignalsResultData r = new AgeSignalsResultData();
        r.success = false;
        r.errorCode = errorCode;
        return r;
    }
}
