/*
 * A two-field reply holder: a failure flag and the result or error text.
 */
package com.cybelio.etech.sarkar_207ml;

/**
 * The validation server's reply: an AppUserCls as JSON in result, or an error text when
 * isException is set.
 */
public class myResults {
    public boolean isException;
    public String result;
}
