/*
 * Click listener for a conversation message row that shows an alert only when the message type is
 * UNK; every other type does nothing. The alert uses the app name as its title, the
 * type_not_supported string as its message and a fixed positive-button label. It is made
 * cancelable and shown through MyHandlerManager on the outer fragment's handler.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;
import android.view.View;

import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.model.QuestionMessage;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;

class DutyroomConversationFragment$MessageItem$5 implements View.OnClickListener {
    final DutyroomConversationFragment.MessageItem messageItem;
    final QuestionMessage message;

    DutyroomConversationFragment$MessageItem$5(DutyroomConversationFragment.MessageItem messageItem, QuestionMessage questionMessage) {
        this.messageItem = messageItem;
        this.message = questionMessage;
    }

    @Override
    public void onClick(View v) {
        boolean isPop = false;
        if (this.message.getMessageType() == QuestionMessage.MessageType.UNK) {
            isPop = true;
        }
        if (isPop) {
            KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
            alert.setTitle(ResUtil.getStringRes(R.string.app_name));
            alert.setMessage(ResUtil.getStringRes(R.string.type_not_supported));
            alert.setPositiveButtonText("返回");
            // The button's listener does nothing itself; pressing it only closes the alert as the
            // dialog class handles it.
            alert.setPositiveButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alert.setSupportCancel(true);
            MyHandlerManager.showDialog(this.messageItem.this$0.myHandler, alert);
        }
    }
}
