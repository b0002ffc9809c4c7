/*
 * Copies a fixed set of ad-network ids and keys from string resources into a private
 * SharedPreferences file every time it is constructed, and stores offer URLs through
 * PreferenceStore. All the work happens in the constructor. Each setter commits its single value
 * at once, synchronously, on the calling thread. The two getters return "" when no value is
 * stored.
 */
package free.data.mobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

import free.data.mobile.R;

public class OfferHelper {
    private SharedPreferences prefs;
    /**
     * One editor is reused by every setter. Each put is committed straight away, so every
     * constructor call performs many separate synchronous writes.
     */
    private SharedPreferences.Editor editor;

    public OfferHelper(Context context) {
        prefs = context.getSharedPreferences(
                "MojoData", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // Used for the URL values, which are kept in PreferenceStore rather than in this file.
        PreferenceStore store = new PreferenceStore(context);

        setSponsorAppId(context.getString(R.string.sponsor_appid));
        setSponsorSecurityToken(context.getString(R.string.sponsor_security_token));

        setAppId(context.getString(R.string.adcolony_appid));
        setZoneId(context.getString(R.string.adcolony_zoneid));

        setTokenAdsAppId(context.getString(R.string.tokenads_appid));
        setTokenAdsSecretKey(context.getString(R.string.tokenads_secret_key));

        setRadiumOneAppId(context.getString(R.string.radiumone_appid));

        String offerUrl = context.getString(R.string.everbadge_url);
        // The "{sub_id}" placeholder is replaced by the user id and the clone number joined by a
        // hyphen. For example, id 42 and number 7 give "42-7". A template without the placeholder
        // is stored unchanged.
        offerUrl = offerUrl.replace("{sub_id}", (store.getUserId() + "-" + context.getString(R.string.mojo_clone_number)));

        store.setOfferUrl(offerUrl);

        setAarkiPlacementId(context.getString(R.string.aarki_placementid));
        setAarkiSecretKey(context.getString(R.string.aarki_secretkey));

        setSupersonicAppId(context.getString(R.string.supersonic_appid));

        store.setAdworksUrl(context.getString(R.string.adworks_url));

        store.setAdscendMediaUrl(context.getString(R.string.adscendmedia_url));

        setPersonalHash(context.getString(R.string.personal_hashkey));

        setWoobiAppId(context.getString(R.string.woobi_appid));

        setNativexAppId(context.getString(R.string.nativex_appid));
    }

    /**
     * Each setter writes one fixed key. The key string is the only link to values already stored,
     * so renaming a key leaves earlier values unread.
     */
    public void setTokenAdsAppId(String appId) {
        editor.putString("TokenAdsAppId", appId).commit();
    }

    public void setTokenAdsSecretKey(String secretKey) {
        editor.putString("TokenAdsSecretKey", secretKey).commit();
    }

    public void setRadiumOneAppId(String appId) {
        editor.putString("RadiumOneAppId", appId).commit();
    }

    public void setAppId(String appId) {
        editor.putString("APP_ID", appId).commit();
    }

    public void setZoneId(String zoneId) {
        editor.putString("ZONE_ID", zoneId).commit();
    }

    /**
     * Returns "" when nothing has been stored under this key.
     */
    public String getSponsorAppId() {
        return prefs.getString("SPONSOR_APP_ID", "");
    }

    public void setSponsorAppId(String appId) {
        editor.putString("SPONSOR_APP_ID", appId).commit();
    }

    public void setSponsorSecurityToken(String token) {
        editor.putString("SPONSOR_SECURITY_TOKEN", token).commit();
    }

    public void setAarkiSecretKey(String secretKey) {
        editor.putString("aarkiSecretKey", secretKey).commit();
    }

    public void setAarkiPlacementId(String placementId) {
        editor.putString("aarkiPlacementId", placementId).commit();
    }

    public void setSupersonicAppId(String appId) {
        editor.putString("supersonicAppId", appId).commit();
    }

    public void setWoobiAppId(String appId) {
        editor.putString("woobiAppId", appId).commit();
    }

    public String getNativexAppId() {
        return prefs.getString("nativexAppId", "");
    }

    public void setNativexAppId(String appId) {
        editor.putString("nativexAppId", appId).commit();
    }

    public void setPersonalHash(String hash) {
        editor.putString("personalHash", hash).commit();
    }
}
