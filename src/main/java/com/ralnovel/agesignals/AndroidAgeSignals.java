/*
 * Queries the Play Age Signals service, or a fake manager preloaded with chosen answers, and
 * reports one AgeSignalsResultData per call through the callback on the main thread.
 * playAgeSignals first requests access and goes on to checkAgeSignals only when Play answers
 * SHARED; playAgeSignalsAccessStatus stops after the access request. Raw Play status values are
 * translated into this class's own ACCESS_STATUS_* and SIGNIFICANT_CHANGE_* codes before they
 * reach the caller. Exceptions become failures that carry the AgeSignalsException error code when
 * there is one.
 */
package com.ralnovel.agesignals;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.agesignals.AgeSignalsAccessRequest;
import com.google.android.play.agesignals.AgeSignalsAccessResult;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.model.AgeRangeSource;
import com.google.android.play.agesignals.model.AgeSignalsStatus;
import com.google.android.play.agesignals.model.SignificantChangeStatus;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;

import java.util.Date;

/**
 * Wraps the Play Age Signals API.
 */
public class AndroidAgeSignals {

    private static final String TAG = "AgeSignals";

    /**
     * Codes reported to callers; they differ from the raw Play status values, and mapAccessStatus
     * and createFakeManager translate between the two.
     */
    public static final int ACCESS_STATUS_NOT_SHARED = 0;
    public static final int ACCESS_STATUS_SHARED = 1;
    public static final int ACCESS_STATUS_VERIFICATION_REQUIRED = 2;

    /**
     * Significant change codes reported to callers, produced by mapSignificantChange; they also
     * select the forced change in createFakeManager.
     */
    public static final int SIGNIFICANT_CHANGE_NONE = 0;
    public static final int SIGNIFICANT_CHANGE_PENDING = 1;
    public static final int SIGNIFICANT_CHANGE_APPROVED = 2;

    // Hard-coded QA stand-ins (used only when useFakeManager = true)
    private static final int DEFAULT_ADULT_AGE_LOWER = 18;
    /**
     * Default fake ages: a lower bound of 13 with an upper bound of 15 stands for a minor, and 18
     * with no upper bound for an adult.
     */
    private static final int DEFAULT_MINOR_AGE_LOWER = 13;
    private static final int DEFAULT_MINOR_AGE_UPPER = 15;
    private static final String FAKE_INSTALL_ID = "fake_install_id_qa";
    /**
     * Epoch milliseconds set as the approval date, only when an APPROVED change is forced.
     */
    private static final long FORCED_APPROVAL_DATE_MS = 1777680000000L;

    /**
     * Platform API level of the running device.
     */
    public int getDeviceSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The fake* arguments matter only when useFakeManager is true. accessStatusSimulated takes an
     * ACCESS_STATUS_* code, each *Provided flag decides whether the paired age is used or a
     * default is chosen, and fakeForceSignificantChange takes a SIGNIFICANT_CHANGE_* code, with
     * any other value forcing none.
     */
    public void playAgeSignals(
            final Activity activity,
            boolean useFakeManager,
            int accessStatusSimulated,
            boolean fakeAgeLowerProvided,
            int fakeAgeLower,
            boolean fakeAgeUpperProvided,
            int fakeAgeUpper,
            int fakeForceSignificantChange,
            final AgeSignalsCallback callback) {

        // Results are always posted back to the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        // The real manager is created from the activity; the fake one answers with the values
        // built in createFakeManager.
        final AgeSignalsManager manager = useFakeManager
                ? createFakeManager(
                        accessStatusSimulated,
                        fakeAgeLowerProvided, fakeAgeLower,
                        fakeAgeUpperProvided, fakeAgeUpper,
                        fakeForceSignificantChange)
                : AgeSignalsManagerFactory.create(activity);

        requestAccessThenCheck(manager, activity, mainHandler, callback);
    }

    // Access-status-only query: only requests access and reports the status, never reads
    // signals.
    public void playAgeSignalsAccessStatus(
            final Activity activity,
            boolean useFakeManager,
            int accessStatusSimulated,
            final AgeSignalsCallback callback) {
        // Ages are never read on this path, so the fake gets no age overrides, and -1 matches no
        // SIGNIFICANT_CHANGE_* code.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final AgeSignalsManager manager = useFakeManager
                ? createFakeManager(accessStatusSimulated, false, 0, false, 0, -1)
                : AgeSignalsManagerFactory.create(activity);
        requestAccessStatusOnly(manager, activity, mainHandler, callback);
    }

    /**
     * Unlike requestAccessThenCheck, this reports success with the mapped status even when access
     * is SHARED, and leaves every signal field null.
     */
    private void requestAccessStatusOnly(
            final AgeSignalsManager manager,
            final Activity activity,
            final Handler mainHandler,
            final AgeSignalsCallback callback) {

        Log.i(TAG, "requestAgeSignalsAccess (status only): manager="
                + manager.getClass().getSimpleName()
                + ", sdkInt=" + Build.VERSION.SDK_INT);

        AgeSignalsAccessRequest request = AgeSignalsAccessRequest.builder()
                .setActivity(activity)
                .build();

        // The Task completes through either the success or the failure listener, and both end in
        // one postResult call, so the callback fires once.
        manager.requestAgeSignalsAccess(request)
                .addOnSuccessListener(new OnSuccessListener<AgeSignalsAccessResult>() {
                    @Override
                    public void onSuccess(AgeSignalsAccessResult accessResult) {
                        Integer rawStatus = accessResult.ageSignalsStatus();
                        int mapped = mapAccessStatus(rawStatus);
                        Log.i(TAG, "requestAgeSignalsAccess (status only) success: rawStatus="
                                + rawStatus + ", accessStatus=" + mapped);
                        postResult(mainHandler, callback, AgeSignalsResultData.success(
                                mapped, null, null, null, null));
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "requestAgeSignalsAccess (status only) failed: errorCode="
                                + extractErrorCode(e), e);
                        // errorCode is null when the exception is not an AgeSignalsException.
                        postResult(mainHandler, callback,
                                AgeSignalsResultData.failure(extractErrorCode(e)));
                    }
                });
    }

    // Requests access and reads the signals only once access is SHARED.
    private void requestAccessThenCheck(
            final AgeSignalsManager manager,
            final Activity activity,
            final Handler mainHandler,
            final AgeSignalsCallback callback) {

        Log.i(TAG, "requestAgeSignalsAccess: manager="
                + manager.getClass().getSimpleName()
                + ", sdkInt=" + Build.VERSION.SDK_INT);

        AgeSignalsAccessRequest request = AgeSignalsAccessRequest.builder()
                .setActivity(activity)
                .build();

        manager.requestAgeSignalsAccess(request)
                .addOnSuccessListener(new OnSuccessListener<AgeSignalsAccessResult>() {
                    @Override
                    public void onSuccess(AgeSignalsAccessResult accessResult) {
                        // A null status fails the SHARED test below and is reported as
                        // ACCESS_STATUS_NOT_SHARED.
                        Integer status = accessResult.ageSignalsStatus();
                        Log.i(TAG, "requestAgeSignalsAccess success: rawStatus=" + status
                                + " (SHARED=1, NOT_SHARED=2, VERIFICATION_REQUIRED=3)");
                        // checkAgeSignals is only called once access is SHARED.
                        if (status != null && status == AgeSignalsStatus.SHARED) {
                            Log.i(TAG, "Access SHARED - proceeding to checkAgeSignals");
                            checkAgeSignals(manager, mainHandler, callback);
                        } else {
                            // Not granted (not shared or verification required): report access status only.
                            Log.i(TAG, "Access not SHARED - reporting accessStatus=" + mapAccessStatus(status)
                                    + " without reading signals");
                            // This is still a success result, so the caller tells a refusal from
                            // an error by accessStatus. For example, raw VERIFICATION_REQUIRED
                            // arrives as 2 with null ages, while a failure sets success to false.
                            postResult(mainHandler, callback, AgeSignalsResultData.success(
                                    mapAccessStatus(status), null, null, null, null));
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "requestAgeSignalsAccess failed: errorCode=" + extractErrorCode(e), e);
                        postResult(mainHandler, callback,
                                AgeSignalsResultData.failure(extractErrorCode(e)));
                    }
                });
    }

    // Reached only when access was granted (SHARED).
    private void checkAgeSignals(
            AgeSignalsManager manager,
            final Handler mainHandler,
            final AgeSignalsCallback callback) {

        AgeSignalsRequest request = AgeSignalsRequest.builder().build();

        manager.checkAgeSignals(request)
                .addOnSuccessListener(new OnSuccessListener<AgeSignalsResult>() {
                    @Override
                    public void onSuccess(AgeSignalsResult result) {
                        // accessStatus is fixed to SHARED because this path runs only after a
                        // SHARED access answer. The age bounds and install ID are passed through
                        // as Play returns them, so any of them may be null.
                        postResult(mainHandler, callback, AgeSignalsResultData.success(
                                ACCESS_STATUS_SHARED,
                                mapSignificantChange(result.significantChangeStatus()),
                                result.ageLower(),
                                result.ageUpper(),
                                result.installId()));
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A failure here drops the earlier SHARED access status; only the error
                        // code reaches the caller.
                        postResult(mainHandler, callback, AgeSignalsResultData.failure(extractErrorCode(e)));
                    }
                });
    }

    /**
     * Builds the fake's answers. With no ages given and no forced change, the result has lower
     * bound 18, range TIER_D, and no upper bound or install ID. Forcing PENDING with no ages gives
     * lower 13, upper 15, TIER_B, the fake install ID and a pending change. A given lower bound of
     * 16 with no force still counts as a minor, so it gets TIER_B, upper 15 and the install ID.
     */
    private FakeAgeSignalsManager createFakeManager(
            int accessStatusSimulated,
            boolean fakeAgeLowerProvided,
            int fakeAgeLower,
            boolean fakeAgeUpperProvided,
            int fakeAgeUpper,
            int fakeForceSignificantChange) {

        FakeAgeSignalsManager fake = new FakeAgeSignalsManager();

        // Raw Play access status: SHARED=1, NOT_SHARED=2, VERIFICATION_REQUIRED=3.
        int fakeAccessStatus;
        // Any value other than the NOT_SHARED and VERIFICATION_REQUIRED codes, such as 7,
        // simulates SHARED.
        if (accessStatusSimulated == ACCESS_STATUS_NOT_SHARED) {
            fakeAccessStatus = AgeSignalsStatus.NOT_SHARED;
        }
        else if (accessStatusSimulated == ACCESS_STATUS_VERIFICATION_REQUIRED) {
            fakeAccessStatus = AgeSignalsStatus.VERIFICATION_REQUIRED;
        } else {
            fakeAccessStatus = AgeSignalsStatus.SHARED;
        }

        fake.setNextAgeSignalsAccessResult(
                AgeSignalsAccessResult.builder()
                        .setAgeSignalsStatus(fakeAccessStatus)
                        .build());

        // Only a pending or approved force makes the fake a minor by default; any other value
        // leaves the change status unset.
        boolean forceOverride = fakeForceSignificantChange == SIGNIFICANT_CHANGE_PENDING
                || fakeForceSignificantChange == SIGNIFICANT_CHANGE_APPROVED;

        int fakeAgeLowerValue = !fakeAgeLowerProvided
                ? (forceOverride ? DEFAULT_MINOR_AGE_LOWER : DEFAULT_ADULT_AGE_LOWER)
                : fakeAgeLower;
        // A result counts as a minor's when its lower bound is under 18 or a change is forced.
        // This choice drives the range source, the default upper bound and the install ID.
        boolean includesAgeUpper = fakeAgeLowerValue < DEFAULT_ADULT_AGE_LOWER || forceOverride;

        int fakeRangeSource = includesAgeUpper ? AgeRangeSource.TIER_B : AgeRangeSource.TIER_D;

        AgeSignalsResult.Builder fakeResultBuilder = AgeSignalsResult.builder()
                .setAgeLower(fakeAgeLowerValue)
                .setAgeRangeSource(fakeRangeSource);

        // A provided upper bound is set even for an adult result, where no default would be added.
        if (fakeAgeUpperProvided) {
            fakeResultBuilder.setAgeUpper(fakeAgeUpper);
        } else if (includesAgeUpper) {
            fakeResultBuilder.setAgeUpper(DEFAULT_MINOR_AGE_UPPER);
        }

        if (includesAgeUpper) {
            fakeResultBuilder.setInstallId(FAKE_INSTALL_ID);
        }

        // Raw significant change status: 2 is pending, 1 is approved.
        if (fakeForceSignificantChange == SIGNIFICANT_CHANGE_PENDING) {
            fakeResultBuilder.setSignificantChangeStatus(SignificantChangeStatus.PENDING);
        } else if (fakeForceSignificantChange == SIGNIFICANT_CHANGE_APPROVED) {
            fakeResultBuilder.setSignificantChangeStatus(SignificantChangeStatus.APPROVED);
            // APPROVED also carries an approval date; PENDING does not.
            fakeResultBuilder.setSignificantChangeApprovalDate(new Date(FORCED_APPROVAL_DATE_MS));
        }

        fake.setNextAgeSignalsResult(fakeResultBuilder.build());
        return fake;
    }

    /**
     * Translates a raw Play access status to an ACCESS_STATUS_* code; null, NOT_SHARED and any
     * unknown value all give ACCESS_STATUS_NOT_SHARED.
     */
    private int mapAccessStatus(Integer rawStatus) {
        if (rawStatus == null) return ACCESS_STATUS_NOT_SHARED;
        if (rawStatus == AgeSignalsStatus.VERIFICATION_REQUIRED) {
            return ACCESS_STATUS_VERIFICATION_REQUIRED;
        }
        if (rawStatus == AgeSignalsStatus.SHARED) return ACCESS_STATUS_SHARED;
        return ACCESS_STATUS_NOT_SHARED;
    }

    /**
     * Translates a raw Play significant change status. Null or an unknown value gives
     * SIGNIFICANT_CHANGE_NONE, so checkAgeSignals always reports a non-null code.
     */
    private Integer mapSignificantChange(Integer rawStatus) {
        if (rawStatus == null) return SIGNIFICANT_CHANGE_NONE;
        if (rawStatus == SignificantChangeStatus.PENDING) return SIGNIFICANT_CHANGE_PENDING;
        if (rawStatus == SignificantChangeStatus.APPROVED) return SIGNIFICANT_CHANGE_APPROVED;
        return SIGNIFICANT_CHANGE_NONE;
    }

    /**
     * Only AgeSignalsException carries a code; other exceptions yield null, which is passed on as
     * a failure without a code.
     */
    private Integer extractErrorCode(Exception e) {
        if (e instanceof AgeSignalsException) {
            return ((AgeSignalsException) e).getErrorCode();
        }
        return null;
    }

    /**
     * Posting to the main-looper handler runs the callback on the main thread, whichever thread
     * the Task listener ran on, after the current main-thread message finishes.
     */
    private void postResult(Handler handler, final AgeSignalsCallback callback, final AgeSignalsResultData result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
