/*
 * Adds an emoji to the message box when a cell of the expression grid is tapped. The cell's name
 * is turned into a 1-based index into EmojiLib.EmojiaArrays.
 */
package com.alderen.mobile.android.base.lib.listener;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.alderen.mobile.android.base.lib.util.EmojiLib;
import com.alderen.mobile.android.lib.util.ConvertUtil;

/**
 * 表情点击事件
 * 
 */
public class EmojItemClickListener implements AdapterView.OnItemClickListener {

    private Context mContext;

    private int[] expressionImages;

    private String[] expressionImageNames;

    private EditText etMessage;

    public EmojItemClickListener(Context context, int[] expressionImages, String[] expressionImageNames, EditText etMessage) {
        this.mContext = context;
        this.expressionImages = expressionImages;
        this.expressionImageNames = expressionImageNames;
        this.etMessage = etMessage;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        String names = expressionImageNames[position];
        // Drops the first and last characters and the text raleighface, then parses what is left;
        // for example [raleighface3] gives 3.
        int num = ConvertUtil.strToInt(names.substring(1, names.length() - 1).replace("raleighface", ""));
        Log.e("num=" + num, "raleigh_test");
        // num is 1-based, so 3 picks element 2; a result of 0 or one past the array length throws.
        String emoj = EmojiLib.EmojiaArrays[num - 1];
        // append puts the emoji at the end of the text, not at the cursor.
        etMessage.append(emoj);
    }
}
