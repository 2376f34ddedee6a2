/*
 * Drives the actions a user can take on one circle item: comment, like, cancel a like, collect
 * text, an image or the circle, delete a comment, and pick an account to reply as. Each public
 * request method raises the shared requestTime counter and passes the call to the ICircleItemModel
 * built in the constructor. On success it redraws the item after a local Realm edit or a
 * background parse, shows a toast, or opens a dialog. Failures are sorted into three paths:
 * re-send, reset and toast, or, for 401 and 407 in the methods that read the status code
 * themselves, the session-out path. onDestory stops the model's requests.
 */
package com.alderen.mobile.android.fzzs.patient.presenter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.adapter.CircleAdapter;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.entity.CircleEntity;
import com.alderen.mobile.android.fzzs.patient.entity.ShowEntity;
import com.alderen.mobile.android.fzzs.patient.model.ICircleItemModel;
import com.alderen.mobile.android.fzzs.patient.model.impl.CircleItemModel;
import com.alderen.mobile.android.fzzs.patient.util.AsynHelper;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.fzzs.patient.view.ICircleItemView;
import com.alderen.mobile.android.lib.util.JSONUtil;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.concurrent.Executors;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

public class CircleItemPresenter extends BasePresenter {

    /**
     * Counts attempts since the last settled outcome: raised before each request, reset to 0 on
     * success and on every final failure. A failure with no response is re-sent once (count 1);
     * the second one resets it and shows a connectivity hint.
     */
    private int requestTime = 0;
    /**
     * Called from the response callbacks to redraw the item or to open the account-picker and
     * input dialogs.
     */
    private ICircleItemView mView;

    /**
     * Built once in the constructor from the stored user id, the view holder and the entity. Every
     * network call goes through it, and onDestory stops its requests.
     */
    private ICircleItemModel mModel;
    /**
     * Realm handed in by the caller. The success callbacks of comment, cancel like and delete
     * comment open and commit write transactions on it, so it must be open and usable on the
     * thread those callbacks run on.
     */
    private Realm mRealm;
    /**
     * Realm-backed circle item. Its show list is edited in place and passed to refreshItem, and
     * requestLike sends its id to the like parse task.
     */
    private CircleEntity entity;
    /**
     * The latest background parse task. startAsynTask cancels it if it is still running before
     * replacing it, so a newer parse supersedes an older one.
     */
    private AsynHelper asynHelper;

    /**
     * The user id comes from the session preferences loaded by the base constructor, or an empty
     * string when none is stored. mContext is set to the application context, so the base
     * unauthorized() and requestCollectImage have a non-null context.
     */
    public CircleItemPresenter(Realm realm, CircleAdapter.ViewHolder holder, CircleEntity circleEntity, ICircleItemView iCircleItemView) {
        this.mView = iCircleItemView;
        this.entity = circleEntity;
        this.mRealm = realm;
        this.mContext = FZZSPApplication.getInstance().getApplicationContext();
        this.mModel = new CircleItemModel(sharedPreferences.getString("user_id", ""), holder, circleEntity);
    }

    public String getId() {
        return entity.getId();
    }


    /**
     * 发送评论
     */

    public void requestComment(final String accountId, final String parentShowId, final String comment) {
        // Raised before sending, so the failure path can tell a first attempt (1) from a re-send
        // (2).
        requestTime++;
        this.mModel.requestComment(accountId, parentShowId, comment, new VolleyUtils.OnFinishedListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // Reset before the parse starts, so a request made in the meantime starts counting
                // again from 1.
                requestTime = 0;
                // AsynHelper parses the response under the show tag. The value handed to back is
                // cast to String and used as a ShowEntity id, so the parse for this tag must yield
                // that id.
                startAsynTask(AsynHelper.AsynHelperTag.ANALYSIS_CIRCLE_SHOW_TAG, new AsynHelper.TaskFinishedListener() {
                    @Override
                    public void back(Object object) {
                        String showId = (String) object;
                        // The lookup and the append share one write transaction, because the
                        // managed show list can only be changed inside a transaction.
                        mRealm.beginTransaction();
                        // This query searches every ShowEntity in the Realm by id, not only the
                        // entries of this item.
                        ShowEntity showEntity = mRealm.where(ShowEntity.class).equalTo("id", showId).findFirst();
                        entity.getShowList().add(showEntity);
                        mRealm.commitTransaction();
                        // Redrawing after the commit lets the view see the list with the new
                        // comment in it.
                        mView.refreshItem(entity);
                    }
                }, response);

            }

            @Override
            public void onFailed(VolleyError error) {
                Context context = FZZSPApplication.getInstance().getApplicationContext();
                // processError decides which of the three listeners below runs. All toasts here
                // use the application context.
                VolleyUtils.processError(context, error, new VolleyUtils.OnRequestTimeoutListener() {
                    @Override
                    public void onTimeout() {
                        // A timeout re-sends without checking requestTime, and the re-send raises
                        // it again. Example: the first send makes it 1 and the timeout re-send
                        // makes it 2, so a later failure that reaches the catch shows the hint
                        // instead of trying once more.
                        requestComment(accountId, parentShowId, comment);
                    }
                }, new VolleyUtils.OnNetworkErrorListener() {
                    @Override
                    public void onNetworkError() {
                        // A network error only clears the counter; nothing is re-sent.
                        requestTime = 0;
                    }
                }, new VolleyUtils.OnRequestOtherErrorListener() {
                    @Override
                    public void onResponseOtherError() {
                        // Unlike the other request methods, this try wraps only this callback. The
                        // once-only re-send below therefore covers a failure while reading the
                        // error body, not an exception thrown by processError.
                        try {
                            requestTime = 0;
                            // The body is decoded with the platform default charset. If the error
                            // has no networkResponse, this line throws and control moves to the
                            // catch.
                            String responseMsg = new String(error.networkResponse.data);
                            JSONObject jsonObject = JSONUtil.getJSONObject(responseMsg);
                            // A JSON body with a Message key shows that value, and any other body
                            // is shown raw. Example: a body of {"Message":"Closed"} toasts Closed,
                            // and a plain-text body toasts its text. A null message falls back to
                            // the generic error string.
                            if(jsonObject != null && jsonObject.has("Message")) {
                                responseMsg = JSONUtil.getJSONValue(jsonObject, "Message");
                            }
                            Toast.makeText(context, responseMsg != null ? responseMsg : context.getString(R.string.unexpected_errors), Toast.LENGTH_SHORT).show();
                        }catch (Exception e) {
                            if(requestTime == 1) {
                                requestComment(accountId, parentShowId, comment);
                            }else {
                                requestTime = 0;
                                // The hint depends on connectivity at this moment: when connected
                                // it shows the timeout-and-retry text, otherwise the no-network
                                // text.
                                Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), FZZSPUtil.isConnected() ? R.string.request_timeout_with_try : R.string.not_available_network_hint, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        });
    }


    /**
     * 发送点赞
     */

    public void requestLike() {

        // Same counter rule as requestComment. Here the try wraps the processError call itself, so
        // an exception anywhere in the error handling falls into the once-only re-send.
        requestTime++;
        this.mModel.requestLike(new VolleyUtils.OnFinishedListener<String>() {
            @Override
            public void onSuccess(String response) {
                requestTime = 0;
                // The raw response and the item id are the task arguments. back ignores the task's
                // result and only redraws the item.
                startAsynTask(AsynHelper.AsynHelperTag.ANALYSIS_CIRCLE_LIKE_TAG, new AsynHelper.TaskFinishedListener() {
                    @Override
                    public void back(Object object) {
                        mView.refreshItem(entity);
                    }
                }, response, entity.getId());
            }

            @Override
            public void onFailed(VolleyError error) {
                try {
                    final Context context = FZZSPApplication.getInstance().getApplicationContext();
                    VolleyUtils.processError(context, error, new VolleyUtils.OnRequestTimeoutListener() {
                        @Override
                        public void onTimeout() {
                            // Re-sends with no arguments, because the model was built with this
                            // item.
                            requestLike();
                        }
                    }, new VolleyUtils.OnNetworkErrorListener() {
                        @Override
                        public void onNetworkError() {
                            requestTime = 0;
                        }
                    }, new VolleyUtils.OnRequestOtherErrorListener() {
                        @Override
                        public void onResponseOtherError() {
                            requestTime = 0;
                            String responseMsg = new String(error.networkResponse.data);
                            JSONObject jsonObject = JSONUtil.getJSONObject(responseMsg);
                            if(jsonObject != null && jsonObject.has("Message")) {
                                responseMsg = JSONUtil.getJSONValue(jsonObject, "Message");
                            }
                            Toast.makeText(context, responseMsg != null ? responseMsg : context.getString(R.string.unexpected_errors), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    if (requestTime == 1) {
                        requestLike();
                    } else {
                        requestTime = 0;
                        Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), FZZSPUtil.isConnected() ? R.string.request_timeout_with_try : R.string.not_available_network_hint, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


    }

    /**
     * 取消点赞
     */

    public void requestCancelLike() {

        requestTime++;
        this.mModel.requestCancelLike(new VolleyUtils.OnFinishedListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // The local removal runs only after the server reports success. A failed cancel
                // leaves the praised flag and the like entries unchanged.
                requestTime = 0;
                // Clearing the praised flag and deleting this user's like entries are committed
                // together in one transaction.
                mRealm.beginTransaction();
                entity.setHasPraised(false);
                // The user id is read from the session preferences again at success time rather
                // than kept from the constructor.
                String currentId = sharedPreferences.getString("user_id", "");

                // Selects this item's show entries with showType 1 whose friendId or agentId
                // equals the current user. The group limits the or to the two id fields, so the
                // showType condition applies to both.
                RealmResults<ShowEntity> likes = entity.getShowList().where().equalTo("showType", 1).beginGroup()
                        .equalTo("friendId", currentId)
                        .or()
                        .equalTo("agentId", currentId)
                        .endGroup()
                        .findAll();
                // Deleting the objects from Realm also drops them from the item's show list, so no
                // separate list removal is needed.
                likes.deleteAllFromRealm();
                mRealm.commitTransaction();
                mView.refreshItem(entity);
            }

            @Override
            public void onFailed(VolleyError error) {
                try {
                    final Context context = FZZSPApplication.getInstance().getApplicationContext();
                    VolleyUtils.processError(context, error, new VolleyUtils.OnRequestTimeoutListener() {
                        @Override
                        public void onTimeout() {
                            requestCancelLike();
                        }
                    }, new VolleyUtils.OnNetworkErrorListener() {
                        @Override
                        public void onNetworkError() {
                            requestTime = 0;
                        }
                    }, new VolleyUtils.OnRequestOtherErrorListener() {
                        @Override
                        public void onResponseOtherError() {
                            requestTime = 0;
                            String responseMsg = new String(error.networkResponse.data);
                            JSONObject jsonObject = JSONUtil.getJSONObject(responseMsg);
                            if(jsonObject != null && jsonObject.has("Message")) {
                                responseMsg = JSONUtil.getJSONValue(jsonObject, "Message");
                            }
                            Toast.makeText(context, responseMsg != null ? responseMsg : context.getString(R.string.unexpected_errors), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    if (requestTime == 1) {
                        requestCancelLike();
                    } else {
                        requestTime = 0;
                        Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), FZZSPUtil.isConnected() ? R.string.request_timeout_with_try : R.string.not_available_network_hint, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Collecting changes nothing locally: success only shows a toast. Failure follows the
     * requestLike pattern, and a re-send passes the same text again.
     */
    public void requestCollect(final String collectText) {
        requestTime++;
        this.mModel.requestCollect(collectText, new VolleyUtils.OnFinishedListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                requestTime = 0;
                Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.collecting_success, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailed(VolleyError error) {
                try {
                    final Context context = FZZSPApplication.getInstance().getApplicationContext();
                    VolleyUtils.processError(context, error, new VolleyUtils.OnRequestTimeoutListener() {
                        @Override
                        public void onTimeout() {
                            requestCollect(collectText);
                        }
                    }, new VolleyUtils.OnNetworkErrorListener() {
                        @Override
                        public void onNetworkError() {
                            requestTime = 0;
                        }
                    }, new VolleyUtils.OnRequestOtherErrorListener() {
                        @Override
                        public void onResponseOtherError() {
                            requestTime = 0;
                            String responseMsg = new String(error.networkResponse.data);
                            JSONObject jsonObject = JSONUtil.getJSONObject(responseMsg);
                            if(jsonObject != null && jsonObject.has("Message")) {
                                responseMsg = JSONUtil.getJSONValue(jsonObject, "Message");
                            }
                            Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), responseMsg != null ? responseMsg : FZZSPApplication.getInstance().getApplicationContext().getString(R.string.unexpected_errors), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    if (requestTime == 1) {
                        requestCollect(collectText);
                    } else {
                        requestTime = 0;
                        Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), FZZSPUtil.isConnected() ? R.string.request_timeout_with_try : R.string.not_available_network_hint, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    //收藏图片
    public void requestCollectImage(final String collectImageUrl) {
        // Same flow as requestCollect, keyed by the image URL. The failure path uses mContext,
        // which the constructor sets to the application context.
        requestTime++;
        this.mModel.requestCollectImage(collectImageUrl, new VolleyUtils.OnFinishedListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                requestTime = 0;
                Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.collecting_success, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailed(VolleyError error) {
                try {
                    VolleyUtils.processError(mContext, error, new VolleyUtils.OnRequestTimeoutListener() {
                        @Override
                        public void onTimeout() {
                            requestCollectImage(collectImageUrl);
                        }
                    }, new VolleyUtils.OnNetworkErrorListener() {
                        @Override
                        public void onNetworkError() {
                            requestTime = 0;
                        }
                    }, new VolleyUtils.OnRequestOtherErrorListener() {
                        @Override
                        public void onResponseOtherError() {
                            requestTime = 0;
                            String responseMsg = new String(error.networkResponse.data);
                            JSONObject jsonObject = JSONUtil.getJSONObject(responseMsg);
                            if(jsonObject != null && jsonObject.has("Message")) {
                                responseMsg = JSONUtil.getJSONValue(jsonObject, "Message");
                            }
                            Toast.makeText(mContext, responseMsg != null ? responseMsg : mContext.getString(R.string.unexpected_errors), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    if (requestTime == 1) {
                        requestCollectImage(collectImageUrl);
                    } else {
                        requestTime = 0;
                        Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), FZZSPUtil.isConnected() ? R.string.request_timeout_with_try : R.string.not_available_network_hint, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * 收藏圈子信息
     */

    public void requestCollectCircle() {

        // Unlike the methods above, failure here is sorted by reading the HTTP status directly
        // rather than through processError.
        requestTime++;
        this.mModel.requestCollectCircle(new VolleyUtils.OnFinishedListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                requestTime = 0;
                Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.collecting_success, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailed(VolleyError error) {
                try {
                    // An error without a networkResponse, such as a no-connection failure, throws
                    // here and goes to the catch. The catch re-sends once when requestTime is 1.
                    int responseCode = error.networkResponse.statusCode;
                    // A 408 re-sends without resetting the counter, so each 408 re-send raises it.
                    // Example: send makes it 1, a 408 re-send makes it 2, and a following
                    // no-response failure then shows the hint instead of retrying.
                    if (responseCode == HttpStatus.SC_REQUEST_TIMEOUT) {
                        requestCollectCircle();
                    } else if (responseCode == HttpStatus.SC_BAD_GATEWAY || responseCode == HttpStatus.SC_SERVICE_UNAVAILABLE || responseCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                        // Server-side failures (500, 502 and 503) are not retried; the user gets
                        // the service-unavailable text.
                        requestTime = 0;
                        Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.service_not_available, Toast.LENGTH_SHORT).show();
                    } else if (responseCode == HttpStatus.SC_UNAUTHORIZED || responseCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
                        // The counter is cleared before handing off to the session-out path, so no
                        // retry follows.
                        requestTime = 0;
                        unauthorized();
                    } else {
                        // Any other status shows the server's Message or the raw body, as in
                        // requestComment.
                        requestTime = 0;
                        String responseMsg = new String(error.networkResponse.data);
                        JSONObject jsonObject = JSONUtil.getJSONObject(responseMsg);
                        if(jsonObject != null && jsonObject.has("Message")) {
                            responseMsg = JSONUtil.getJSONValue(jsonObject, "Message");
                        }
                        Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), responseMsg != null ? responseMsg : FZZSPApplication.getInstance().getApplicationContext().getString(R.string.unexpected_errors), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    if (requestTime == 1) {
                        requestCollectCircle();
                    } else {
                        requestTime = 0;
                        Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), FZZSPUtil.isConnected() ? R.string.request_timeout_with_try : R.string.not_available_network_hint, Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
    }

    /**
     * 删除评论
     */

    public void requestDelComment(final String accountId, final String showId) {

        // Uses the same status-code sorting as requestCollectCircle. showId is kept so the
        // matching comment can be removed locally once the server confirms the delete.
        requestTime++;
        this.mModel.requestDelComment(accountId, showId, new VolleyUtils.OnFinishedListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                requestTime = 0;
                mRealm.beginTransaction();
                // The comment is looked up by id within this item's show list only, so entries
                // belonging to other items are not touched.
                ShowEntity comment = entity.getShowList().where().equalTo("id", showId).findFirst();
                // Removing the object from Realm also drops it from the list before the commit and
                // the redraw.
                comment.removeFromRealm();
                mRealm.commitTransaction();
                mView.refreshItem(entity);
            }

            @Override
            public void onFailed(VolleyError error) {
                try {
                    int responseCode = error.networkResponse.statusCode;
                    if (responseCode == HttpStatus.SC_REQUEST_TIMEOUT) {
                        requestDelComment(accountId, showId);
                    } else if (responseCode == HttpStatus.SC_BAD_GATEWAY || responseCode == HttpStatus.SC_SERVICE_UNAVAILABLE || responseCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                        requestTime = 0;
                        Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.service_not_available, Toast.LENGTH_SHORT).show();
                    } else if (responseCode == HttpStatus.SC_UNAUTHORIZED || responseCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
                        requestTime = 0;
                        unauthorized();
                    } else {
                        requestTime = 0;
                        String responseMsg = new String(error.networkResponse.data);
                        JSONObject jsonObject = JSONUtil.getJSONObject(responseMsg);
                        if(jsonObject != null && jsonObject.has("Message")) {
                            responseMsg = JSONUtil.getJSONValue(jsonObject, "Message");
                        }
                        Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), responseMsg != null ? responseMsg : FZZSPApplication.getInstance().getApplicationContext().getString(R.string.unexpected_errors), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    if (requestTime == 1) {
                        requestDelComment(accountId, showId);
                    } else {
                        requestTime = 0;
                        Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), FZZSPUtil.isConnected() ? R.string.request_timeout_with_try : R.string.not_available_network_hint, Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
    }

    /**
     * 过滤显示
     */
    public void requestAccountFilter(final String doctorId, final String parentShowId, final String otherAccountName) {
        // Only doctorId goes to the server. parentShowId and otherAccountName are carried through
        // to whichever dialog the result selects.
        requestTime++;
        this.mModel.requestAccountFilter(doctorId, new VolleyUtils.OnFinishedListener<JSONArray>() {
            @Override
            public void onSuccess(JSONArray response) {
                requestTime = 0;
                // A null response is handled like an empty array: the input dialog opens with no
                // account id.
                if (response != null) {
                    // With more than one account, the user picks one in a dialog. Example: three
                    // entries give two arrays of length 3, with Id and DisplayName kept paired by
                    // index.
                    if (response.length() > 1) {
                        String[] mIds = new String[response.length()];
                        String[] mNames = new String[response.length()];
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject jsonObject = JSONUtil.getJSONObjectByIndex(response, i);
                            mIds[i] = JSONUtil.getJSONValue(jsonObject, "Id");
                            mNames[i] = JSONUtil.getJSONValue(jsonObject, "DisplayName");
                        }
                        mView.showAccountsDialog(CircleItemPresenter.this, mIds, mNames, otherAccountName, parentShowId);
                    } else if (response.length() == 1) {
                        // Exactly one account skips the picker and opens the input dialog with
                        // that account's Id.
                        JSONObject jsonObject = JSONUtil.getJSONObjectByIndex(response, 0);
                        String accountId = JSONUtil.getJSONValue(jsonObject, "Id");
                        // When otherAccountName is set, the input is prefixed with the reply text,
                        // otherAccountName and a full-width colon. When otherAccountName is
                        // null, the prefix is empty.
                        mView.showInputDialog(CircleItemPresenter.this, otherAccountName == null ? "" : String.format("%s%s：", mContext.getString(R.string.reply), otherAccountName), accountId, parentShowId);
                    } else {
                        // An empty array opens the input dialog with a null account id.
                        mView.showInputDialog(CircleItemPresenter.this, otherAccountName == null ? "" : String.format("%s%s：", mContext.getString(R.string.reply), otherAccountName), null, parentShowId);
                    }
                } else {
                    mView.showInputDialog(CircleItemPresenter.this, otherAccountName == null ? "" : String.format("%s%s：", mContext.getString(R.string.reply), otherAccountName), null, parentShowId);
                }
            }

            @Override
            public void onFailed(VolleyError error) {
                try {
                    // Same status-code sorting as requestCollectCircle; a 408 or a first
                    // no-response failure re-sends with all three arguments.
                    int responseCode = error.networkResponse.statusCode;
                    if (responseCode == HttpStatus.SC_REQUEST_TIMEOUT) {
                        requestAccountFilter(doctorId, parentShowId, otherAccountName);
                    } else if (responseCode == HttpStatus.SC_BAD_GATEWAY || responseCode == HttpStatus.SC_SERVICE_UNAVAILABLE || responseCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                        requestTime = 0;
                        Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.service_not_available, Toast.LENGTH_SHORT).show();
                    } else if (responseCode == HttpStatus.SC_UNAUTHORIZED || responseCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
                        requestTime = 0;
                        unauthorized();
                    } else {
                        requestTime = 0;
                        String responseMsg = new String(error.networkResponse.data);
                        JSONObject jsonObject = JSONUtil.getJSONObject(responseMsg);
                        if(jsonObject != null && jsonObject.has("Message")) {
                            responseMsg = JSONUtil.getJSONValue(jsonObject, "Message");
                        }
                        Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), responseMsg != null ? responseMsg : FZZSPApplication.getInstance().getApplicationContext().getString(R.string.unexpected_errors), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    if (requestTime == 1) {
                        requestAccountFilter(doctorId, parentShowId, otherAccountName);
                    } else {
                        requestTime = 0;
                        Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), FZZSPUtil.isConnected() ? R.string.request_timeout_with_try : R.string.not_available_network_hint, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Stops the model's pending requests. A parse task held in asynHelper is not cancelled here.
     */
    public void onDestory() {
        mModel.stopAllReuqst();
    }

    /**
     * Runs a parse task for the given tag, with args as its execute parameters and the listener as
     * its completion callback.
     */
    private void startAsynTask(AsynHelper.AsynHelperTag type, AsynHelper.TaskFinishedListener listener, Object... args) {
        try {
            if (asynHelper != null) {
                // A previous task that is still running is cancelled with interruption before it
                // is replaced.
                if (asynHelper.getStatus() == AsyncTask.Status.RUNNING) {
                    asynHelper.cancel(true);
                }
                asynHelper = null;
            }
            asynHelper = new AsynHelper(type);
            asynHelper.setOnTaskFinishedListener(listener);
            // On HONEYCOMB and later, each call creates a new cached thread pool, so tasks run in
            // parallel rather than on AsyncTask's default serial executor. Older versions use
            // plain execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                asynHelper.executeOnExecutor(Executors.newCachedThreadPool(), args);
            } else {
                asynHelper.execute(args);
            }
        } catch (Exception e) {
            // A failure to start the task is only printed; it is not reported to the view.
            e.printStackTrace();
        }
    }
}
