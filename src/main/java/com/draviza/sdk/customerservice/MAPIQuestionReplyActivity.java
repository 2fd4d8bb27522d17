/*
 * Shows one feedback question with its conversation and lets the user reply, close the question or
 * rate a reply. onCreate takes the Question from the intent, fills the header area with its
 * content, type and time, and loads the replies. Each successful load refills the shared replies
 * list, which ReplyAdapter draws as right-hand rows for the user's messages and left-hand rows for
 * the others. Sending a reply clears the input and reloads the whole list. Rating updates the
 * reply in place and sends the star count. Closing hides the input area. Every network call goes
 * through CustomerServiceApi with a callback that updates these views.
 */
package com.draviza.sdk.customerservice;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draviza.sdk.R;
import com.draviza.sdk.api.CustomerServiceApi;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.Question;
import com.draviza.sdk.api.model.QuestionReply;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.sdk.util.UiUtils;
import com.draviza.sdk.util.ViewCacheUtils;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.common.BaseActivity;
import com.draviza.sdk.customerservice.callback.CloseCallback;
import com.draviza.sdk.customerservice.callback.JsonArrayCallback;
import com.draviza.sdk.customerservice.callback.ReplyCallback;
import com.draviza.sdk.event.EventPublisher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MAPIQuestionReplyActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Set once in onCreate from the intent; later calls use its id, and showQuestionInfo and the
     * FINISHED check read its other fields.
     */
    private Question question;
    /**
     * Shared by loadReplies, which refills it, and ReplyAdapter, which reads it by position; the
     * ListView header is not part of this list.
     */
    private List<QuestionReply> replies = new ArrayList<QuestionReply>();

    private ReplyAdapter replyAdapter;

    private ListView replyListView;
    private View questionInfoLayout;
    private EditText contentInput;
    private View bottomLayout;
    private ImageView closeButton;
    public int[] questionTypeCodes;
    /**
     * Maps a question type key to its display string for showQuestionInfo.
     */
    public HashMap<String, String> questionTypeNames;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calling getResources resets the font scale before the base class handles the change.
        if (newConfig.fontScale != 1) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    // Keeps the default font scale regardless of the system setting
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the window do not finish the activity.
        setFinishOnTouchOutside(false);
        // The window resizes when the keyboard opens, so the input row stays visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.mapi_activity_question_reply_layout);

        contentInput = findViewById(R.id.input_content_et);
        // Replies are capped at 500 characters, whether typed or pasted.
        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(500)};
        contentInput.setFilters(filters);
        bottomLayout = findViewById(R.id.bottom_layout);
        closeButton = findViewById(R.id.close_button);

        questionTypeCodes = new int[]{0, 1, 2, 4, 6};
        questionTypeNames = new HashMap<>();
        questionTypeNames.put("RECHARGE",
                getString(R.string.bbg_text_purchases_problem));
        questionTypeNames.put("ACCOUNT",
                getString(R.string.bbg_text_account_problem));
        questionTypeNames.put("RAIDERS",
                getString(R.string.bbg_text_game_strategy_problem));
        questionTypeNames.put("QUERY",
                getString(R.string.bbg_text_query_record_problem));
        questionTypeNames.put("SUGGEST",
                getString(R.string.bbg_text_suggestions_feedback));
        questionTypeNames.put("BUG",
                getString(R.string.bbg_text_bug_problem));
        questionTypeNames.put("OTHERS",
                getString(R.string.bbg_text_other_problem));

        Intent intent = getIntent();
        if (intent != null) {
            question = (Question) intent.getSerializableExtra("question");
            // finish only schedules the close, so the return is needed to keep the rest of
            // onCreate from reading a null question.
            if (question == null) {
                UiUtils.showToast(this, "invalid data");
                finish();
                return;
            }
        }

        replyListView = findViewById(R.id.listview);
        ViewGroup headView = (ViewGroup) LayoutInflater.from(this).inflate(
                R.layout.mapi_view_head_question_reply_list, replyListView,
                false);
        // The header goes in before setAdapter, so ListView position 0 is this header and reply i
        // sits at position i + 1.
        replyListView.addHeaderView(headView);

        replyAdapter = new ReplyAdapter();
        replyListView.setAdapter(replyAdapter);
        replyListView.setOnItemClickListener(this);

        // A finished question takes no replies and cannot be closed again, so the input area and
        // close button are hidden.
        if ("FINISHED".equals(question.getStatus())) {
            bottomLayout.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
        }

        showQuestionInfo();
        loadReplies(question.getId());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_layout) {
            finish();
        } else if (v.getId() == R.id.send_button) {
            String reply = contentInput.getText().toString();
            // An empty input sends nothing; whitespace alone is not empty to TextUtils.isEmpty and
            // is sent.
            if (TextUtils.isEmpty(reply)) {
                showToast(getString(R.string.bbg_tips_feedback_content_can_not_empty));
                return;
            }
            // Posts the text against this question's id. On success the input is cleared and the
            // list reloaded; on failure the server message is shown and the typed text is kept.
            CustomerServiceApi.getInstance().submitQuestion(MAPIQuestionReplyActivity.this, question.getId(), reply, new ReplyCallback() {
                @Override
                public void onSuccess() {
                    resetInputAndReload();
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    showToast(message);
                }
            });
        } else if (v.getId() == R.id.close_button) {
            showCloseConfirm();
        }
    }

    private void showCloseConfirm() {
        // Closing needs confirmation; the Cancel button only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.bbg_text_close_feedback_confirm));
        builder.setPositiveButton(getResources().getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeQuestion();
                    }
                });
        builder.setNegativeButton(getResources().getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.create().show();
    }

    private void showRatingDialog(final QuestionReply reply) {
        final RatingDialog dialog = new RatingDialog(this);
        dialog.setListener(new RatingDialog.RatingListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onRated(float ratingStars) {
                // The rating is rounded to whole stars, so 3.5 becomes 4 and anything under 0.5
                // becomes 0, which keeps the dialog open with a prompt.
                int star = Math.round(ratingStars);
                LogHelper.debug(star + " ratingStars in id:"+ reply.getId()+",questionId:" + reply.getQuestionId() + ",userId:" + reply.getUserId());
                if (star == 0) {
                    Toast.makeText(MAPIQuestionReplyActivity.this, R.string.bbg_rating_dialog_text, Toast.LENGTH_SHORT).show();
                } else {
                    dialog.dismiss();
                    // Without a login user the rating can't be sent, so no star is stored or shown.
                    MAPIUser currentLoginUser = SdkPreferences.getCurrentLoginUser(MAPIQuestionReplyActivity.this);
                    if (currentLoginUser == null || TextUtils.isEmpty(currentLoginUser.getId())) {
                        showToast(getString(R.string.bbg_tips_account_exception));
                        return;
                    }
                    // The star is stored and drawn before the request goes out, and no result is
                    // awaited, so the row shows the rating at once. Its nonzero stars also stop
                    // the rating dialog from opening again for that reply.
                    reply.setStars(star);
                    replyAdapter.notifyDataSetChanged();
                    CustomerServiceApi.getInstance().rateReply(MAPIQuestionReplyActivity.this, reply.getId(), star, currentLoginUser.getToken());
                }
            }
        }).show();
    }

    private void closeQuestion() {
        if (question == null) {
            return;
        }

        // Closing goes through closeQuestion with a CloseCallback. On success the screen
        // switches to the finished layout and event 110 is published.
        CustomerServiceApi.getInstance().closeQuestion(MAPIQuestionReplyActivity.this, question.getId(), new CloseCallback() {
            @Override
            public void onSuccess() {
                showToast(getString(R.string.bbg_tips_feedback_close_success));
                bottomLayout.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
                EventPublisher.instance().publish(110);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                showToast(message);
            }
        });
    }

    private void resetInputAndReload() {
        // The sent text is cleared at once, before the reload returns.
        contentInput.setText("");
        loadReplies(question.getId());
    }

    private void loadReplies(long questionId) {
        CustomerServiceApi.getInstance().loadReplies(MAPIQuestionReplyActivity.this, questionId, new JsonArrayCallback() {
            @Override
            public void onSuccess(JSONArray response) {
                // A null response keeps the previous replies but still refreshes the list; a
                // non-null one replaces them all.
                if (response != null) {
                    replies.clear();
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject replyObj = response.optJSONObject(i);
                        // The opt getters fill missing fields with 0 for numbers and an empty
                        // string for text. So a reply without fromUser shows as the user's, and
                        // one without star counts as unrated.
                        long id = replyObj.optLong("id");
                        long questionId = replyObj.optLong("questionId");
                        String content = replyObj.optString("content");
                        String userId = replyObj.optString("userId");
                        String createdTime = replyObj.optString("createdTime");
                        String userName = replyObj.optString("userName");
                        int fromUser = replyObj.optInt("fromUser");
                        int star = replyObj.optInt("star");
                        String managerAccount = replyObj.optString("managerAccount");
                        QuestionReply reply = new QuestionReply();
                        reply.setId(id);
                        reply.setQuestionId(questionId);
                        reply.setContent(content);
                        reply.setCreateTime(createdTime);
                        reply.setUserId(userId);
                        reply.setUserName(userName);
                        reply.setFromUser(fromUser);
                        reply.setStars(star);
                        reply.setManagerAccount(managerAccount);
                        replies.add(reply);
                    }
                }
                refreshReplyList();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                showToast(message);
            }
        });
    }


    private void refreshReplyList() {
        replyAdapter.notifyDataSetChanged();
        // The header takes position 0 and the last reply sits at replies.size(), so this selection
        // aims at the end of the list.
        replyListView.setSelection(replies.size() + 1);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

    }

    private void showQuestionInfo() {
        questionInfoLayout = findViewById(R.id.address_info_layout);
        // Nothing is filled in when the layout has no address_info_layout view.
        if (questionInfoLayout != null) {
            // A type with no entry in questionTypeNames gives null here.
            String questionTypeName = questionTypeNames.get(question.getType());
            TextView contentTv = questionInfoLayout.findViewById(R.id.content_tv);
            TextView questionTypeTV = questionInfoLayout.findViewById(R.id.question_type_tv);
            TextView timeTv = questionInfoLayout.findViewById(R.id.time_tv);
            contentTv.setText(question.getContent());
            questionTypeTV.setText("[ " + questionTypeName + " ]");
            timeTv.setText(question.getCreateTime());
        }
    }

    public class ReplyAdapter extends android.widget.BaseAdapter {

        @Override
        public int getCount() {
            return replies.size();
        }

        public Object getItem(int position) {
            // Returns the position itself, not the reply; code that needs the reply reads replies
            // directly.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final QuestionReply reply = replies.get(position);
            // Rows are recycled, so the code below sets visibility, text, rating and click
            // listener again, replacing whatever an earlier reply left on this view.
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.mapi_item_question_replay_list, null);
            }
            RelativeLayout leftLayout = (RelativeLayout) ViewCacheUtils.findCachedView(convertView,
                    R.id.left_layout);
            TextView leftMsgTv = (TextView) ViewCacheUtils.findCachedView(convertView,
                    R.id.left_msg_tv);

            RelativeLayout rightLayout = (RelativeLayout) ViewCacheUtils.findCachedView(convertView,
                    R.id.right_layout);
            TextView rightMsgTv = (TextView) ViewCacheUtils.findCachedView(convertView,
                    R.id.right_msg_tv);
            TextView leftTimeTv = (TextView) ViewCacheUtils
                    .findCachedView(convertView, R.id.left_time_tv);
            TextView rightTimeTv = (TextView) ViewCacheUtils.findCachedView(convertView,
                    R.id.right_time_tv);
            TextView left_time_ratingTx = (TextView) ViewCacheUtils.findCachedView(convertView, R.id.left_time_ratingTx);
            RatingBar left_time_ratingBar = (RatingBar) ViewCacheUtils.findCachedView(convertView, R.id.left_time_ratingBar);
            final View left_rating_layout = ViewCacheUtils.findCachedView(convertView, R.id.left_rating_layout);
            // fromUser 0: message sent by the user, shown on the right
            if (reply.getFromUser() == 0) {
                leftLayout.setVisibility(View.GONE);
                rightLayout.setVisibility(View.VISIBLE);
                rightMsgTv.setText(reply.getContent());
                rightTimeTv.setText(reply.getCreateTime());
            } else {
                leftLayout.setVisibility(View.VISIBLE);
                rightLayout.setVisibility(View.GONE);
                // Only rows not from the user get the rating label, filled with the reply's
                // manager account.
                left_time_ratingTx.setText(getString(R.string.bbg_rating_dialog_star_text, reply.getManagerAccount()));
                leftMsgTv.setText(reply.getContent());
                leftTimeTv.setText(reply.getCreateTime());
            }
            // The rating bar is set on every row, whichever side is visible.
            left_time_ratingBar.setRating(reply.getStars());
            // A new listener is attached on each bind so it captures this row's reply, not one
            // from an earlier use of the recycled view.
            left_rating_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only an unrated reply with fromUser 1 opens the dialog; user messages, rated
                    // replies and other fromUser values ignore the tap.
                    if (reply.getStars() == 0 && reply.getFromUser() == 1) {
                        showRatingDialog(reply);
                    }
                }
            });
            return convertView;
        }
    }

    protected void showToast(String msg) {
        Toast.makeText(MAPIQuestionReplyActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    protected void showLongToast(String msg) {
        Toast.makeText(MAPIQuestionReplyActivity.this, msg, Toast.LENGTH_LONG).show();
    }
}
