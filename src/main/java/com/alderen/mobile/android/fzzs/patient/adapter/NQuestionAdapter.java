/*
 * A deprecated ListView adapter over a questionnaire entity's question list. Each row is a
 * QuestionnaireItemView, built new or refreshed from the recycled view. In edit mode it disables
 * the up button on the first row and the down button on the last. It also restores focus from two
 * sources. A pending target stored on the parent QuestionnaireContentListView (position,
 * focusPosition, focusSelection) is applied once to the matching row and then reset to -1. addItem
 * marks the newly appended question to take focus on its next getView. Failures while applying
 * these edit-mode steps, such as a parent of another type, are printed and the row is still
 * returned.
 */
package com.alderen.mobile.android.fzzs.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alderen.mobile.android.fzzs.patient.customview.QuestionnaireContentListView;
import com.alderen.mobile.android.fzzs.patient.customview.QuestionnaireItemView;
import com.alderen.mobile.android.fzzs.patient.entity.QuestionnaireEntity;
import com.alderen.mobile.android.fzzs.patient.entity.QuestionnaireItemEntity;

/**
 * Questionnaire编辑Adapter
 */
@Deprecated
public class NQuestionAdapter extends BaseAdapter {

    public Context context;
    public QuestionnaireEntity entity;
    public LayoutInflater inflater;
    /**
     * Passed to every item view; edit mode also turns on the up/down button and focus handling in
     * getView.
     */
    public boolean isEditMode; //true 编辑模式  //false 回答问卷模式
    public boolean canAnswer;  //仅供回答模式 true 可以回答模式  // false 不可编辑回答
    /**
     * Index of the row that should take focus on its next bind; -1 means no request is pending.
     */
    public int focusPosition = -1;

    public NQuestionAdapter(Context context, QuestionnaireEntity entity, boolean isEditMode, boolean canAnswer) {
        this.context = context;
        this.entity = entity;
        inflater = LayoutInflater.from(context);
        this.isEditMode = isEditMode;
        this.canAnswer = canAnswer;
    }

    @Override
    public int getCount() {
        // The entity and its question list must be non-null, because count, item lookup and
        // addItem read them directly.
        return entity.getQuestions().size();
    }

    @Override
    public QuestionnaireItemEntity getItem(int position) {
        return entity.getQuestions().get(position);
    }

    @Override
    public long getItemId(int position) {
        long value = 0L;
        try {
            // A null or non-numeric question id yields 0, so several questions can share id 0.
            value = Long.parseLong(entity.getQuestions().get(position).getId());
        } catch (NumberFormatException e) {
        }
        return value;
    }

    public QuestionnaireEntity getEntity() {
        return entity;
    }

    public void addItem(QuestionnaireItemEntity itemEntity) {
        // Does not notify the adapter, so the caller must refresh the list. With 3 questions,
        // adding one sets focusPosition to 3, the new last index.
        entity.getQuestions().add(itemEntity);
        focusPosition = entity.getQuestions().size() - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (convertView == null) {
            // Only a missing convertView builds a new item view; a recycled one is passed to
            // QuestionnaireItemView.getView along with this position's question.
            view = new QuestionnaireItemView(context, position, getItem(position), isEditMode, canAnswer);
        } else {
            view = QuestionnaireItemView.getView(context, position, (QuestionnaireItemView) convertView, getItem(position), isEditMode, canAnswer);
        }

        try {
            // The casts below require the row to be a QuestionnaireItemView and, in edit mode, the
            // parent to be a QuestionnaireContentListView.
            if (isEditMode) {
                // 上下按钮的控制
                if (position == 0) {
                    ((QuestionnaireItemView) view).btnUp.setEnabled(false);
                } else {
                    ((QuestionnaireItemView) view).btnUp.setEnabled(true);
                }
                // With a single question both buttons end up disabled, because position 0 is also
                // the last position.
                if (position == entity.getQuestions().size() - 1) {
                    ((QuestionnaireItemView) view).btnDown.setEnabled(false);
                } else {
                    ((QuestionnaireItemView) view).btnDown.setEnabled(true);
                }

                // 焦点的设置
                if (position == ((QuestionnaireContentListView) parent).position) {
                    // A parent focusPosition of 0 targets the title field, and a value n > 0
                    // targets option n - 1 in questionListLayout. For example, 2 focuses child 1,
                    // with the cursor placed at focusSelection.
                    if (((QuestionnaireContentListView) parent).focusPosition == 0) {
                        ((QuestionnaireItemView) view).etTitle.requestFocus();
                        ((QuestionnaireItemView) view).etTitle.setSelection(((QuestionnaireContentListView) parent).focusSelection);
                    } else if (((QuestionnaireContentListView) parent).focusPosition > 0) {
                        // 焦点的对应
                        int focus = ((QuestionnaireContentListView) parent).focusPosition - 1;
                        // The bounds check skips focusing when the option index is outside the
                        // row's current children.
                        if (focus >= 0 && focus < ((QuestionnaireItemView) view).questionListLayout.getChildCount()) {
                            QuestionnaireItemView.NQuestionItemView itemView = (QuestionnaireItemView.NQuestionItemView) ((QuestionnaireItemView) view).questionListLayout.getChildAt(((QuestionnaireContentListView) parent).focusPosition - 1);
                            itemView.etContent.requestFocus();
                            itemView.etContent.setSelection(((QuestionnaireContentListView) parent).focusSelection);
                        }
                    }
                    ((QuestionnaireContentListView) parent).focusPosition = -1;
                    ((QuestionnaireContentListView) parent).focusSelection = -1;
                    ((QuestionnaireContentListView) parent).position = -1;
                }
                // The request from addItem is applied once and then cleared, so later rebinds of
                // this row do not take focus again.
                if (position == focusPosition && focusPosition > -1) {
                    ((QuestionnaireItemView) view).requestFocus();
                    focusPosition = -1;
                }
            }
        } catch (Exception e) {
            // An exception here only skips the remaining edit-mode adjustments; the view is still
            // returned.
            e.printStackTrace();
        }
        return view;
    }
}
