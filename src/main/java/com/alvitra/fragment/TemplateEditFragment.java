/*
 * Edits one common phrase (message template) on top of BasicTextEditorNoButtonFragment. The pk
 * argument chooses what onSave sends: 0 adds a new template, a negative value adds one and drops
 * the local record under that pk, and a positive value updates that template. The right action-bar
 * button is enabled only while the editor text is not blank. After a server reply,
 * CommonPhraseRepository is updated on success or a toast is shown on failure, and in both cases
 * the back stack is popped.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.greenDao.CommonPhrase;
import com.alvitra.greenDao.repository.CommonPhraseRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ToastUtil;

import org.json.JSONObject;

public class TemplateEditFragment extends BasicTextEditorNoButtonFragment
{
  /**
   * The sign of this value picks the request in onSave, and 0 also picks the new-template title.
   */
  long mPK;
  String mText;
  TextView rightView;

  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // If the arguments can't be read, mPK stays 0, so the screen takes the new-template title and
    // the add path.
    try
    {
      mPK = getArguments().getLong("pk", 0);
      mText = getArguments().getString("text", "");
    } catch (Exception e)
    {

    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                           Bundle savedInstanceState)
  {
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    mLeftView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        getFragmentManager().popBackStack();
      }
    });
    // The button starts disabled and gray until the watcher sees non-blank text.
    rightView = ((TextView)getActivity().findViewById(R.id.right));
    rightView.setText(R.string.sure);
    rightView.setVisibility(View.VISIBLE);
    rightView.setEnabled(false);
    rightView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
    rightView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        onSave();
      }
    });

    mTip.setVisibility(View.VISIBLE);
    mEditor.setHint(R.string.input_common_phrase);
    // Input is capped at 500 characters.
    mEditor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(500)});
    mEditor.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        // The button state follows the text on each change; the preload at 508 also passes through
        // here.
        if (StringUtil.isNotBlank(s.toString()))
        {
          rightView.setEnabled(true);
          rightView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
        } else
        {
          rightView.setEnabled(false);
          rightView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
        }
      }

      @Override
      public void afterTextChanged(Editable s)
      {

      }
    });
    // The watcher is registered first, so preloading saved text enables the button at once.
    if (StringUtil.isNotBlank(mText))
    {
      mEditor.setText(mText);
      mEditor.setSelection(mText.length());
    }
    if (0 == mPK)
    {
      getActivity().setTitle(R.string.new_template);
    } else
    {
      getActivity().setTitle(R.string.edit_common_phrase);
    }
  }

  @Override
  protected void onSave()
  {
    super.onSave();
    if (mPK < 0)
    {
      postTemplateAdd(true);
    } else if (mPK == 0)
    {
      postTemplateAdd(false);
    } else
    {
      postTemplateUpdate();
    }
  }

  /**
   * Posts a delete for mPK; on success the local record is removed and the screen pops, and on
   * failure a toast is shown.
   */
  private void postDeleteTemplate()
  {
    KKHVolleyClient.newConnection(
        String.format("message_templates/%d/delete/", mPK))
        .doPost(
            new KKHIOAgent()
            {
              @Override
              public void success(JSONObject json)
              {
                CommonPhraseRepository.deleteCommonPhraseByPk(mPK);
                getFragmentManager().popBackStack();
              }

              @Override
              public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
                                  JSONObject jsonObject)
              {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                ToastUtil.showMidShort(getActivity(), R.string.template_edit_delete_failed);
              }
            }
        );
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    try
    {
      // Any exception while hiding the keyboard is swallowed, so destroy is never interrupted.
      SystemServiceUtil.hideKeyBoard(mEditor.getWindowToken());
    } catch (Exception e)
    {
    }
  }

  /**
   * When isDelete is true, a success first removes the local row under the old pk and then inserts
   * one keyed by the server's pk. For example, mPK -5 with a returned pk of 42 removes row -5 and
   * inserts row 42. On failure the toast wording follows isDelete, and the screen pops anyway, so
   * the typed text is not kept.
   */
  private void postTemplateAdd(final boolean isDelete)
  {
    KKHVolleyClient
        .newConnection(String.format("doctors/%d/message_templates/add/", DoctorProfile.getPK()))
        .addParameter("template", mEditor.getText().toString()).doPost(
        new KKHIOAgent()
        {
          @Override
          public void success(JSONObject jsonObject)
          {
            if (isDelete)
            {
              CommonPhraseRepository.deleteCommonPhraseByPk(mPK);
            }
            CommonPhrase commonPhrase = new CommonPhrase();
            commonPhrase.setPk(jsonObject.optLong("pk"));
            commonPhrase.setTs(jsonObject.optLong("ts"));
            // The text is read from the editor again when the response arrives.
            commonPhrase.setText(mEditor.getText().toString());
            CommonPhraseRepository.insertOrUpdate(commonPhrase);
            MyHandlerManager.fragmentPopBackStack(myHandler);

          }

          @Override
          public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
                              JSONObject jsonObject)
          {
            super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
            if (isDelete)
            {
              ToastUtil.showMidShort(getActivity(), R.string.template_edit_update_failed);
            } else
            {
              ToastUtil.showMidShort(getActivity(), R.string.template_edit_add_failed);
            }
            MyHandlerManager.fragmentPopBackStack(myHandler);
          }
        }
    );
  }


  private void postTemplateUpdate()
  {
    KKHVolleyClient.newConnection(String.format("message_templates/%d/update/", mPK))
        .addParameter("template", mEditor.getText().toString()).doPost(
        new KKHIOAgent()
        {
          @Override
          public void success(JSONObject jsonObject)
          {
            // The local row for mPK is loaded and written back with the new text and the server's
            // ts.
            CommonPhrase commonPhrase = CommonPhraseRepository.getCommonPhraseForPK(mPK);
            commonPhrase.setText(mEditor.getText().toString());
            commonPhrase.setPk(mPK);
            commonPhrase.setTs(jsonObject.optLong("ts"));
            CommonPhraseRepository.insertOrUpdate(commonPhrase);
            MyHandlerManager.fragmentPopBackStack(myHandler);
          }

          @Override
          public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
                              JSONObject jsonObject)
          {
            super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
            ToastUtil.showMidShort(getActivity(), R.string.template_edit_update_failed);
            // Failure still pops the back stack, discarding the edit after the toast.
            MyHandlerManager.fragmentPopBackStack(myHandler);
          }
        }
    );
  }
}
