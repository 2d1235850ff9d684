/*
 * Background task that sends the location-terms acceptance request once; any exception is caught,
 * so the task simply ends.
 */
package com.zalrotix.seoulbus.activities;

import com.zalrotix.seoulbus.http.task.HttpTask;
import api.ApiUrls;

class AcceptTermsRunnable implements Runnable {

    final LocationConsentListener owner;

    AcceptTermsRunnable(LocationConsentListener owner) { this.owner = owner; }

    @Override
    public void run() {
        try {
            HttpTask.request(ApiUrls.ACCEPT_LOCATION_TERMS);
        } catch (Exception e) {

        }
    }
}
