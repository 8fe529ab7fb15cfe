/*
 * Holds one app-wide PrefManager in a static field, null until assigned.
 */
package com.cybelio.etech.sarkar_207ml.autoReplyCls;

public class NotificationConsts {
    public static PrefManager prefManager;
}
