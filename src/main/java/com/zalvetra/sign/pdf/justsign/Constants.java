/*
 * Holds fixed web addresses. The main screen opens the privacy and terms pages from its menu
 * through view intents.
 */
package com.zalvetra.sign.pdf.justsign;

public class Constants {
    public static final String SIGNEASY_WEBSITE =
            "http://vendor.example";
    public static final String SIGNEASY_TERM_SERVICE_URL =
            "http://vendor.example/terms";
    public static final String SIGNEASY_PRIVACY_POLICY_URL =
            "http://vendor.example/privacy";
}
