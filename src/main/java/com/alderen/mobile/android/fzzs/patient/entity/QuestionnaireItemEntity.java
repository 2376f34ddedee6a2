package com.alderen.mobile.android.fzzs.patient.entity;

import com.alderen.mobile.android.lib.util.ConvertUtil;
import com.alderen.mobile.android.lib.util.JSONUtil;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问卷中的一道题。type: 1 问答题, 2 单选题, 3 多选题 (Constants.TEXT/SINGLE/MULTI_QUESTION_TYPE)。
 * content holds the options (a text question keeps one entry), value the answers: the chosen
 * option texts, or the typed text in value[0].
 * Server JSON: {Id, Title, Type, Content: ["选项", ...]}; an answer is {QuestionId, Value: [...]}.
 * Content and Value may also arrive as a JSON-array string or, for text, as a plain string.
 */
public class QuestionnaireItemEntity implements Serializable {

    private String id;
    private String title;
    private int type = 1;
    private List<String> content = new LinkedList<String>();
    private List<String> value = new LinkedList<String>();

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public List<String> getContent() {
        return content;
    }

    public void addContent(String item) {
        content.add(item);
    }

    public void deleteContent(int position) {
        content.remove(position);
    }

    public List<String> getValue() {
        return value;
    }

    /**
     * A null list is stored as an empty one, so getValue never returns null.
     */
    public void setValue(List<String> value) {
        this.value = value != null ? value : new LinkedList<String>();
    }

    public void addValue(String item) {
        value.add(item);
    }

    public void deleteValue(String item) {
        value.remove(item);
    }

    /**
     * 题目是否为空: a blank title, or a choice question with a blank option.
     */
    public boolean isEmpty() {
        if (title == null || title.trim().length() == 0) {
            return true;
        }
        if (type == 2 || type == 3) {
            for (String item : content) {
                if (item == null || item.trim().length() == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 选项是否有重复
     */
    public boolean hasSame() {
        return new HashSet<String>(content).size() != content.size();
    }

    public static String getTypeString(int type) {
        switch (type) {
            case 1:
                return "问答题";
            case 2:
                return "单选题";
            case 3:
                return "多选题";
            default:
                return "";
        }
    }

    /**
     * Never returns null: on a parse error the fields read so far are kept.
     */
    public static QuestionnaireItemEntity parse(String str) {
        QuestionnaireItemEntity entity = new QuestionnaireItemEntity();
        try {
            JSONObject jsonObject = new JSONObject(str);
            entity.id = JSONUtil.getJSONValue(jsonObject, "Id");
            entity.title = JSONUtil.getJSONValue(jsonObject, "Title");
            entity.type = ConvertUtil.strToInt(JSONUtil.getJSONValue(jsonObject, "Type"));
            entity.content = toLocalStrings(JSONUtil.getJSONValue(jsonObject, "Content"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 问答题的界面读取第一个内容项
        if (entity.type == 1 && entity.content.size() == 0) {
            entity.content.add("");
        }
        return entity;
    }

    /**
     * Parses a "Questions" array into a map by question id, in the order of the array.
     */
    public static Map<String, QuestionnaireItemEntity> parseMap(String str) {
        Map<String, QuestionnaireItemEntity> map = new LinkedHashMap<String, QuestionnaireItemEntity>();
        JSONArray jsonArray = JSONUtil.getJSONArray(str);
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = JSONUtil.getJSONObjectByIndex(jsonArray, i);
                if (jsonObject != null) {
                    QuestionnaireItemEntity entity = parse(jsonObject.toString());
                    map.put(entity.getId(), entity);
                }
            }
        }
        return map;
    }

    /**
     * A JSON array (or its text) becomes its strings; any other non-empty text becomes one entry.
     */
    public static LinkedList<String> toLocalStrings(String str) {
        LinkedList<String> list = new LinkedList<String>();
        if (str == null || "null".equals(str)) {
            return list;
        }
        if (str.trim().startsWith("[")) {
            try {
                JSONArray jsonArray = new JSONArray(str);
                for (int i = 0; i < jsonArray.length(); i++) {
                    list.add(jsonArray.getString(i));
                }
                return list;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (str.length() > 0) {
            list.add(str);
        }
        return list;
    }

    /**
     * 新建问卷的题目: [{Title, Type, Content: [...]}]
     */
    public static JSONArray toAddQuestionJSON(List<QuestionnaireItemEntity> questions) {
        JSONArray jsonArray = new JSONArray();
        try {
            for (QuestionnaireItemEntity entity : questions) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Title", entity.getTitle());
                jsonObject.put("Type", entity.getType());
                jsonObject.put("Content", new JSONArray(entity.getContent()));
                jsonArray.put(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * 问卷的回答: [{QuestionId, Value: [...]}]
     */
    public static JSONArray toAnswerJSON(List<QuestionnaireItemEntity> questions) {
        JSONArray jsonArray = new JSONArray();
        try {
            for (QuestionnaireItemEntity entity : questions) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("QuestionId", ConvertUtil.strToInt(entity.getId()));
                jsonObject.put("Value", new JSONArray(entity.getValue()));
                jsonArray.put(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }
}
