package com.alderen.mobile.android.fzzs.patient.util;

import android.content.Context;

import com.alderen.mobile.android.fzzs.patient.MainActivity;
import com.alderen.mobile.android.lib.util.ConvertUtil;
import com.alderen.mobile.android.lib.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 未读数: reads the home screen's badges from the api/UnreadCount answer, an object whose
 * "Modules" array holds one {"Module": id, "Count": n} per module (1 FAQ, 6 questionnaire,
 * 8 my consultations, 9 check results, 10 family).
 */
public class UnReadHelper {
    private Context mContext;

    public UnReadHelper(MainActivity activity) {
        this.mContext = activity;
    }

    /**
     * @return the unread count of the module, 0 when the answer does not list it
     */
    public int getCountByModule(int moduleId, JSONObject jsonObject) {
        JSONArray modules = JSONUtil.getJSONArray(jsonObject, "Modules");
        if (modules == null) {
            return 0;
        }
        for (int i = 0; i < modules.length(); i++) {
            JSONObject item = JSONUtil.getJSONObjectByIndex(modules, i);
            if (item != null && ConvertUtil.strToInt(JSONUtil.getJSONValue(item, "Module")) == moduleId) {
                return ConvertUtil.strToInt(JSONUtil.getJSONValue(item, "Count"));
            }
        }
        return 0;
    }
}
