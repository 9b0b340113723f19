/*
 * Shows a debug message in a scrolling text view. getIntent(String) stores the text under the MSG
 * extra key, and onCreate reads it back from that same key.
 */
package com.veldevel.TestingAndMaintanance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.veldevel.Common.App;
import com.veldevel.R;

public class DisplayDebugMsgActivity extends Activity {
  public static final String MSG = DisplayDebugMsgActivity.class.getName() + ".MSG";

  public static Intent getIntent(String msg) {
    Intent intent = new Intent(App.getContext(), DisplayDebugMsgActivity.class);
    intent.putExtra(MSG, msg);
    return intent;
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.display_debug_msg_activity);
    TextView msg = (TextView) findViewById(R.id.dbgMsg);

    // The activity must be started with extras present, as getIntent(String) provides; a null
    // extras bundle would throw here.
    msg.setText(getIntent().getExtras().getString(MSG));
    msg.setMovementMethod(new ScrollingMovementMethod());
  }
}
