/*
 * Stores the app's settings in one private SharedPreferences file and reads them back. Every
 * getter and setter opens that file by name on each call, so there is no cached copy that could go
 * stale. Each getter supplies its own default when the key has never been written, and clear()
 * wipes the file so those defaults return. Most writers use apply(), which is asynchronous.
 * saveFaceIndex, saveSDHSUrl and saveRegisterFaceUrl use commit(), which writes before returning.
 * Callers must reach the class through getInstance, which creates one shared object and keeps the
 * first Context it is given.
 */
package com.ralleren.ivo.storage

import android.content.Context
import com.ralleren.ivo.classes.Affiliate

/**
 * The constructor is private, so getInstance is the only way to create an instance; every caller
 * shares that object and the Context stored in it.
 */
class SharedPrefManager private constructor(private val mCtx: Context) {

    /**
     * Removes every key in the file, including any written outside this class; afterwards eyeValue
     * reads "0.7", ivoOperationMode reads 2 and adminMode reads false.
     */
    fun clear() {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.clear()
        editor.apply()

    }

    /**
     * Kept as text; when unset this returns "0.7", so a caller that needs a number must parse it.
     */
    val eyeValue: String
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString("eyeValue", "0.7").toString()

        }

    fun saveEyeValue(eyeValue: String) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("eyeValue", eyeValue)
        editor.apply()
    }

    /**
     * Also text, with "20" returned when nothing has been saved.
     */
    val headValue: String
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString("headValue", "20").toString()

        }

    fun saveHeadValue(headValue: String) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("headValue", headValue)
        editor.apply()
    }

    /**
     * Returns an empty string until saveVehicle runs, so "" is the not-set marker.
     */
    val vehicle: String
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString("vehicle", "").toString()

        }

    fun saveVehicle(vehicle: String) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("vehicle", vehicle)
        editor.apply()
    }

    /**
     * Empty string when unset; saveFaceIndex writes this key synchronously.
     */
    val faceIndex: String
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString("faceIndex", "").toString()
        }

    fun saveFaceIndex(faceIndex: String) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("faceIndex", faceIndex)
        // commit() finishes the disk write before returning and reports success, unlike the
        // apply() used by most setters; that result is ignored here.
        editor.commit()
    }

    /**
     * A read-only property despite its name; it reads the key "deviceId" and returns an empty
     * string when unset.
     */
    val getDeviceID: String
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString("deviceId", "").toString()

        }

    fun saveDeviceID(deviceID: String) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("deviceId", deviceID)
        editor.apply()
    }

    /**
     * Backed by the key "apiUrl", not by a key named after the method; empty when unset.
     */
    fun getSDHSUrl(): String {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        return sharedPreferences.getString("apiUrl", "").toString()
    }

    fun saveSDHSUrl(apiUrl: String) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("apiUrl", apiUrl)
        editor.commit()
    }

    /**
     * Unlike the other URL getter, this one falls back to a built-in endpoint rather than an empty
     * string when nothing is saved.
     */
    fun getRegisterFaceUrl(): String {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        return sharedPreferences.getString("registerFaceUrl", "http://192.168.6.12:9097/api/account/RegisterRiderFaceImage").toString()
    }

    fun saveRegisterFaceUrl(registerFaceUrl: String) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("registerFaceUrl", registerFaceUrl)
        editor.commit()
    }

    /**
     * Both accessors work on the key "adminMode"; a read before any write gives false.
     */
    var adminMode: Boolean
        set(adminMode) {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putBoolean("adminMode", adminMode)
            editor.apply()
        }
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getBoolean("adminMode", false)
        }

    /**
     * The property name differs from its key "disablePullFaces"; the value is a string, not a
     * flag, and is empty when unset.
     */
    var disableFacesDataSync: String
        set(disablePullFaces) {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putString("disablePullFaces", disablePullFaces)
            editor.apply()
        }
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString("disablePullFaces", "").toString()

        }

    /**
     * Reads the key "fcmKey" written by saveFcmRegistrationKEY; empty when unset.
     */
    val fcmRegistrationKey: String
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString("fcmKey", "").toString()

        }

    fun saveFcmRegistrationKEY(fcmKey: String) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("fcmKey", fcmKey)
        editor.apply()
    }

    /**
     * Returns whatever text saveDateTime last stored; no date format is checked or applied.
     */
    val dateTime: String
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString("dateTime", "").toString()

        }

    fun saveDateTime(dateTime: String) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("dateTime", dateTime)
        editor.apply()
    }

    /**
     * Builds a new Affiliate from four separate keys on every read. With nothing saved it yields
     * name "", id "-1", familyOwner false and ownerId "". Changing the returned object does not
     * persist anything until saveAffiliate is called.
     */
    val selectedAffiliate: Affiliate
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return Affiliate(
                    sharedPreferences.getString("name", ""),
                    sharedPreferences.getString("affId", "-1"),
                    sharedPreferences.getBoolean("familyOwner", false),
                    sharedPreferences.getString("ownerId", "")
            )
        }

    /**
     * All four fields go through one editor, so a single apply() stores them together; the key
     * names must match those read by selectedAffiliate.
     */
    fun saveAffiliate(affiliate: Affiliate) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("name", affiliate.affiliateName)
        editor.putString("affId", affiliate.affiliateID)
        editor.putString("ownerId", affiliate.familyOwnerID)
        editor.putBoolean("familyOwner", affiliate.familyOwner)
        editor.apply()
    }

    /**
     * Returns a built-in default until saveSettingPassword stores another value.
     */
    val settingPassword: String
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString("settingPassword", "123456").toString()

        }

    fun saveSettingPassword(settingPassword: String) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("settingPassword", settingPassword)
        editor.apply()
    }

    /**
     * Stored as an Int, not text; 2 is returned when unset.
     */
    val ivoOperationMode: Int
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getInt("ivoOperationMode", 2)
        }

    fun saveIvoOperationMode(ivoOperationMode: Int) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putInt("ivoOperationMode", ivoOperationMode)
        editor.apply()
    }

    /**
     * Stored as an Int under "faceDataCount".
     */
    fun saveFaceDataCount(faceDataCount: Int) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putInt("faceDataCount", faceDataCount)
        editor.apply()
    }

    companion object {
        private const val SHARED_PREF_NAME = "my_shared_preff"
        private var mInstance: SharedPrefManager? = null

        /**
         * Synchronized so that two threads cannot both see a null instance and each create one; a
         * Context passed on later calls is ignored.
         */
        @Synchronized
        fun getInstance(mCtx: Context): SharedPrefManager {
            if (mInstance == null) {
                mInstance = SharedPrefManager(mCtx)
            }
            return mInstance as SharedPrefManager
        }
    }
}
