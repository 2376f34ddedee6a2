/*
 * Receives WeChat payment results and sends the user on after a payment. onCreate and onNewIntent
 * pass each intent to a locally created API object, whose onResp callback checks the errCode. On
 * success, the PayResp extData string is parsed as JSON for six fields. onPaidFinished then uses
 * three integer codes to open a follow-up screen, close earlier payment screens through the
 * application's destroyOneActivity, or return a result. Cancel and communication errors show a
 * toast and finish.
 */
package com.alderen.mobile.android.fzzs.patient.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.alderen.mobile.android.fzzs.patient.CommonProblemActivity;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.PostConversationNewActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private FZZSPApplication fzzspApplication;
	
    private IWXAPI api;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		fzzspApplication = (FZZSPApplication)getApplication();
    	
    	// Payment callbacks go through this instance rather than the application-wide object used
    	// for login.
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
	}

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		// Requests are only logged; the type is read and discarded.
		req.getType();
		Log.i("com.alderen.fzzs", "onReq");
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d("com.alderen.fzzs", "onPayFinish, errCode = " + resp.errCode);
		
		if(resp.errCode == BaseResp.ErrCode.ERR_OK){
			try {
				// All six keys must be present: a missing key or non-numeric code throws before
				// the success toast, so the catch only finishes, with no navigation.
				String extData = ((PayResp)resp).extData;
				
				JSONObject extJson = new JSONObject(extData);
				
				// Codes are parsed through toString, so both the number 16406 and the string
				// "16406" are accepted.
				int paymentRequestForm = Integer.valueOf(extJson.get("paymentRequestForm").toString());
				
				int paymentSuccessPageAction = Integer.valueOf(extJson.get("paymentSuccessPageAction").toString());
				
				int intentActionFrom = Integer.valueOf(extJson.get("intentActionFrom").toString());
				int visitListItemType = Integer.valueOf(extJson.get("visitListItemType").toString());
				
				String doctorId = extJson.get("doctorId").toString();
				String doctorName = extJson.get("doctorName").toString();
                
                Toast.makeText(getApplicationContext(), "支付成功", Toast.LENGTH_SHORT).show();
				
				onPaidFinished(paymentRequestForm, paymentSuccessPageAction, intentActionFrom, doctorId,doctorName, visitListItemType);
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
		}else if(resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL){
			Toast.makeText(getApplicationContext(), "已取消支付", Toast.LENGTH_SHORT).show();
			finish();
		}else if(resp.errCode == BaseResp.ErrCode.ERR_COMM){
			Toast.makeText(getApplicationContext(), "支付失败", Toast.LENGTH_SHORT).show();
			finish();
		}
		
	}
	
	private void onPaidFinished(int paymentRequestForm,int paymentSuccessPageAction, int intentActionFrom, String doctorId, String doctorName, int visitListItemType){
		try {
			// Branches are checked in order and the first match wins: with paymentRequestForm
			// 16406 and paymentSuccessPageAction 16405, only the common-problem page opens and the
			// 16405 branch is skipped.
			if(paymentRequestForm == 16406){
				//成功后，回到常见问题界面
				Intent intent = new Intent(this,CommonProblemActivity.class);
				intent.setAction("extra_payment_common_problem_action");
				intent.putExtra("extra_doctor_id", doctorId);
				intent.putExtra("extra_doctor_name", doctorName);
				
				startActivity(intent);
				
			}else if(paymentSuccessPageAction == 16405){
				//关闭订单详情界面
				fzzspApplication.destroyOneActivity("PaymentOrderDetailActivity");
			}else if(intentActionFrom == 16408){
				//支付成功之后,跳入发布病历界面
				Intent intent = new Intent();
				// The new screen is started before the earlier payment screens are closed by class
				// name.
				intent.setClass(this, PostConversationNewActivity.class);
				intent.putExtra("visit_item_type", visitListItemType);
				intent.putExtra("goBinding", false);
				
				startActivity(intent);
				
				fzzspApplication.destroyOneActivity("PaymentOrderDetailActivity");
				
				fzzspApplication.destroyOneActivity("SelectDoctorActivity");
				fzzspApplication.destroyOneActivity("PaymentOrderDetailActivity");
				fzzspApplication.destroyOneActivity("PaymentSelectServiceActivity");
				fzzspApplication.destroyOneActivity("PostConsultAndCheckActivity");
				fzzspApplication.destroyOneActivity("DoctorDetailActivity");

			}else{
				//取消页面
				fzzspApplication.destroyOneActivity("SelectDoctorActivity");
				fzzspApplication.destroyOneActivity("PaymentOrderDetailActivity");
				fzzspApplication.destroyOneActivity("PaymentSelectServiceActivity");
				fzzspApplication.destroyOneActivity("PostConsultAndCheckActivity");
				
				// Only this fallback sets RESULT_OK with the success flag for the caller.
				Intent intent = new Intent();
				intent.putExtra("post_conversation_is_success", true);
				setResult(RESULT_OK, intent);
			}
			
			// This is checked again after the branches, so a 16406 payment also closes these three
			// screens once the common-problem page has started.
			if(paymentRequestForm == 16406){
				fzzspApplication.destroyOneActivity("PayServiceFamilyMemberListActivity");
				fzzspApplication.destroyOneActivity("PaymentOrderDetailActivity");
				fzzspApplication.destroyOneActivity("PaymentSelectServiceActivity");
			}
			
			// An exception above skips finish(), leaving this activity open.
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
