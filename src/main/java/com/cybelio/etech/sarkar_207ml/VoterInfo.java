/*
 * Public fields named after the voter JSON keys; any field left unset keeps Java's default, 0 or
 * null.
 */
package com.cybelio.etech.sarkar_207ml;

/**
 * A voter as the VINFO and VFAMILY extras carry it, in JSON.
 */
public class VoterInfo {
    public int _id;
    public String vname;
    public int psid;
    public int voterno;
    public String partbname;
    public String vcard;
    public String psname;
    public int basepartid;
    public int baseserial;
    public int previousward;
    public int previousserial;
}
