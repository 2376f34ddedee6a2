/*
 * Loads watch records for the current doctor through a model and spreads them over the view's item
 * controls. loadWatch shows progress, asks the model for data and, on success, hands the list to
 * bindWatch. bindWatch matches each record to a control by its circle value. On failure,
 * VolleyUtils.processError picks a handler that either retries the whole load or hides progress.
 * The presenter creates and owns its WatchModel, and setDoctorId passes the id straight to it.
 */
package com.alderen.mobile.android.fzzs.patient.presenter;

import com.android.volley.VolleyError;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.customview.WatchItemView;
import com.alderen.mobile.android.fzzs.patient.entity.WatchEntity;
import com.alderen.mobile.android.fzzs.patient.model.IWatchModel;
import com.alderen.mobile.android.fzzs.patient.model.impl.WatchModel;
import com.alderen.mobile.android.fzzs.patient.view.IWatchView;

import java.util.List;
import java.util.Map;

public class WatchPresenter {

    private IWatchView mView;
    private IWatchModel mModel;
    private int doctorId;

    public WatchPresenter(IWatchView mView) {
        this.mView = mView;
        mModel = new WatchModel();
    }

    public void setDoctorId(int doctorId) {
        this.doctorId = doctorId;
        mModel.setDoctorId(doctorId);
    }

    /**
     * Each call, including each retry after a timeout, calls showProgress again before sending the
     * request.
     */
    public void loadWatch() {
        mView.showProgress();
        mModel.requestData(new VolleyUtils.OnFinishedListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object response) {
                try {
                    // The cast is unchecked, so a list of another element type only fails inside
                    // bindWatch, where the exception is caught and dismissProgress still runs. A
                    // response that is not a List at all fails here, and dismissProgress is then
                    // skipped.
                    bindWatch((List<WatchEntity>) response);
                    mView.dismissProgress();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailed(VolleyError error) {
                VolleyUtils.processError(
                        mView.getContext(), error, new VolleyUtils.OnRequestTimeoutListener() {

                            @Override
                            public void onTimeout() {
                                // A timeout restarts the full load, so progress is shown again and
                                // a new request is sent; nothing here limits the number of
                                // retries.
                                loadWatch();
                            }
                        }, new VolleyUtils.OnNetworkErrorListener() {

                            @Override
                            public void onNetworkError() {
                                mView.dismissProgress();
                            }
                        }, new VolleyUtils.OnRequestOtherErrorListener() {

                            @Override
                            public void onResponseOtherError() {
                                mView.dismissProgress();
                            }
                        });
            }
        });
    }

    /**
     * Records whose circle has no control in the view's map are skipped. If two records share a
     * circle, the later one overwrites the earlier on that control. A null list changes nothing.
     */
    public void bindWatch(List<WatchEntity> lstData) {
        if (lstData != null) {
            try {
                Map<Integer, WatchItemView> controlsMap = mView.getControls();
                for (WatchEntity entity : lstData) {
                    if (controlsMap.containsKey(entity.getCircle())) {
                        WatchItemView itemView = controlsMap.get(entity.getCircle());
                        itemView.setWatchEntity(entity);
                        // Schedule times 1 to 3 are passed through as the current marker; any
                        // other value, for example 0 or 5, sets it to 0.
                        switch (entity.getScheduleTime()) {
                            case 1:
                                itemView.setCurrent(1);
                                break;
                            case 2:
                                itemView.setCurrent(2);
                                break;
                            case 3:
                                itemView.setCurrent(3);
                                break;
                            default:
                                itemView.setCurrent(0);
                                break;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }


}
