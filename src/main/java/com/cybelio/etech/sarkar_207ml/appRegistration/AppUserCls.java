/*
 * Carries the user's status, with the assigned parts still held as raw JSON text.
 */
package com.cybelio.etech.sarkar_207ml.appRegistration;

/**
 * The app user as the validation server knows it; allowedParts is a JSON list of
 * PartsAssignedCls.
 */
public class AppUserCls {
    public String status;
    public String allowedParts;
}
