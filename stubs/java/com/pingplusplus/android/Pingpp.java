/*
 * Billing stand-in for Ping++ payment (its service can't be had here): it takes the charge for the
 * activity and answers unpaid. Nothing is ever paid.
 */
package com.pingplusplus.android;

import android.app.Activity;

public class Pingpp {
    public static void createPayment(Activity activity, String charge) {
        // Only prints: unlike Ping++, it opens no payment screen and sends no result to
        // onActivityResult.
        System.out.println("Ping++ payment for " + activity.getClass().getName() + ": " + charge + " -> unpaid");
    }
}
