/*
 * Receives one AgeSignalsResultData for each AndroidAgeSignals request.
 */
package com.ralnovel.agesignals;

public interface AgeSignalsCallback {
    void onResult(AgeSignalsResultData result);
}
