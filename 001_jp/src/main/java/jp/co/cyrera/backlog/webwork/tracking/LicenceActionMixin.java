/*
 * Stores licence and plan-change ids in the session, where Mixpanel's getActivatedLicence and
 * getPlanAfterChange fetch them with getAndRemoveFromSession. The keys used here must match the
 * ones those methods look up.
 */
package jp.co.cyrera.backlog.webwork.tracking;

public interface LicenceActionMixin extends TrackingConstants {

    default void storeTrialLicenceTypeIdToSession(
            TrackingActionMixin actionMixin,
            Integer trialLicenceTypeId
    ) {
        actionMixin.storeValueToSession("TrialLicenceTypeId", trialLicenceTypeId);
    }

    default void storeCurrentLicenceTypeIdToSession(
            TrackingActionMixin actionMixin,
            Integer previousPlanId,
            Integer newPlanID
    ) {
        actionMixin.storeValueToSession("PlanChangePreviousPlanId", previousPlanId);
        actionMixin.storeValueToSession("PlanChangeNewPlanId", newPlanID);
    }
}
