/*
 * Displays a static caption layout, whose only handled click, the header back arrow, closes the
 * screen.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.os.Bundle;
import android.view.View;

public class CaptionActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.caption_layout);

  }

  public void onClickListener(View view) {
    switch (view.getId()) {
    case R.id.common_head_layout_iv_left:
      finish();
      break;
    }
  }

}
