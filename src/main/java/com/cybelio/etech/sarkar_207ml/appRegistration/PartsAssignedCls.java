package com.cybelio.etech.sarkar_207ml.appRegistration;

/**
 * One part assigned to the app user (an element of AppUserCls.allowedParts).
 */
public class PartsAssignedCls {
}
