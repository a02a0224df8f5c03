package com.pelmezo.android.fullcloud.parser;

import android.text.TextUtils;

import com.pelmezo.android.fullcloud.model.AccountInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse provider account data from server response string.
 */
public final class AccountParser implements Parser<AccountInfo> {

    @Override
    public final AccountInfo parse(String json) throws JSONException {
        return parseAccount(json);
    }

    /**
     * Parse provider account data from server response.
     *
     * @param json The response string.
     * @return Parsed object.
     * @throws org.json.JSONException Throws JSONException if server response is invalid/.
     */
    public static AccountInfo parseAccount(String json) throws JSONException {
        // Null or empty input returns null instead of throwing JSONException.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        JSONObject jsonObject = new JSONObject(json);
        // These six keys are required; if any is missing, JSONException is thrown.
        String id = jsonObject.getString("account_id");
        String emailAddress = jsonObject.getString("email_address");
        String name = jsonObject.getString("name");
        String provider = jsonObject.getString("provider");
        String organizationUnit = jsonObject.getString("organization_unit");
        String syncState = jsonObject.getString("sync_state");
        // sync_progress is optional. It becomes null when the key is absent or holds JSON null.
        String syncProgress = jsonObject.has("sync_progress") && !jsonObject.isNull("sync_progress")
                ? jsonObject.getString("sync_progress") : null;
        return new AccountInfo(id, emailAddress, provider, organizationUnit, name, syncState, syncProgress);
    }
}
