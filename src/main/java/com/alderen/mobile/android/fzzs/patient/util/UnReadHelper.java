package com.alderen.mobile.android.fzzs.patient.util;

import android.content.Context;

import com.alderen.mobile.android.fzzs.patient.MainActivity;
import com.alderen.mobile.android.lib.util.ConvertUtil;
import com.alderen.mobile.android.lib.util.JSONUtil;

import org.json.JSONObject;

/**
 * 未读数: reads the home screen's badges from the api/UnreadCount answer, an object holding one
 * count per module under the module's key (1 FAQ, 6 questionnaire, 8 my consultations,
 * 9 check results, 10 family; the doctor circle under Constants.CIRCLE_MODULE).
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
        return ConvertUtil.strToInt(JSONUtil.getJSONValue(jsonObject, String.valueOf(moduleId)));
    }
}
