package com.ralnovel.agesignals;

/**
 * Called once per requestAgeSignals call, on the main thread.
 */
public interface SamsungAgeSignalsCallback {
    void onResult(SamsungAgeSignalsResultData result);
}
