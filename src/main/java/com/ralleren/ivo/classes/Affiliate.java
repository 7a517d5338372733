/*
 * Holds one affiliate record: its name, its ID, whether it is a family owner, and the family
 * owner's ID. Values come either from the constructors or from fromJSON, which reads a JSON
 * object. Missing keys fall back to empty strings or false.
 */
package com.ralleren.ivo.classes;

import org.json.JSONException;
import org.json.JSONObject;

public class Affiliate
{
    private String affiliateName,affiliateID,familyOwnerID;
    private Boolean isFamilyOwner;

    /**
     * Fields start as empty strings and false, so getters return no null until a setter stores
     * one.
     */
    public Affiliate()
    {
        affiliateName = "";
        affiliateID = "";
        isFamilyOwner = false;
        familyOwnerID = "";
    }

    public Affiliate(String affiliateName, String affiliateID, boolean isFamilyOwner, String familyOwnerID)
    {
        this.affiliateName = affiliateName;
        this.affiliateID = affiliateID;
        this.isFamilyOwner = isFamilyOwner;
        this.familyOwnerID = familyOwnerID;
    }

    /**
     * Every field is reassigned, so a key absent from data resets that field to its default rather
     * than keeping the earlier value.
     */
    public void fromJSON(JSONObject data) throws JSONException
    {
        affiliateName = (data.has("AffiliateName")) ? data.getString("AffiliateName") : "";
        affiliateID = (data.has("iAffiliateID")) ? data.getString("iAffiliateID") : "";
        // The flag is true only when the key exists and its value is boolean true; a missing key
        // gives false.
        isFamilyOwner = (data.has("isFamilyOwner") && data.getBoolean("isFamilyOwner"));
        familyOwnerID = (data.has("iFamilyOwnerID")) ? data.getString("iFamilyOwnerID") : "";
    }

    public String getAffiliateName() {
        return affiliateName;
    }

    public void setAffiliateName(String affiliateName) {
        this.affiliateName = affiliateName;
    }

    public String getAffiliateID() {
        return affiliateID;
    }

    public void setAffiliateID(String affiliateID) {
        this.affiliateID = affiliateID;
    }

    /**
     * Returns the boxed Boolean, which may be null if setFamilyOwner was given null.
     */
    public Boolean getFamilyOwner() {
        return isFamilyOwner;
    }

    public void setFamilyOwner(Boolean familyOwner) {
        isFamilyOwner = familyOwner;
    }

    public String getFamilyOwnerID() {
        return familyOwnerID;
    }

    public void setFamilyOwnerID(String familyOwnerID) {
        this.familyOwnerID = familyOwnerID;
    }
}
