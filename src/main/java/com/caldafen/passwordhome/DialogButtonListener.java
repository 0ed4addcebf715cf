/*
 * Click handler for a dialog button. It hides the soft keyboard for the given EditText, then
 * passes Msg.popThread the msg_125 text and two tasks: func1 unchanged, and a task that dismisses
 * the dialog before running func2.
 */
package com.caldafen.passwordhome;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

public class DialogButtonListener implements View.OnClickListener
{
  private Context context;
  private Dialog  dialog;
  private EditText et;
  private Runnable func1;
  private Runnable func2;

  public DialogButtonListener(Context context_, Dialog dialog_, EditText et_, Runnable func1_, Runnable func2_)
  {
    context = context_;
    dialog  = dialog_;
    et      = et_;
    func1   = func1_;
    func2   = func2_;
  }

  @Override
  public void onClick(View view)
  {
    //ソフトキーボードクローズ
    Msg.hideSoftInput(context,et);
    Msg.popThread(context,  R.string.msg_125,  new Runnable(){@Override public void run(){
      func1.run();
    }},   new Runnable(){@Override public void run(){
      dialog.dismiss();
      func2.run();
    }});

  }
}
