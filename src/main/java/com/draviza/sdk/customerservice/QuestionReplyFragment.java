/*
 * Loads the logged-in user's questions from CustomerServiceApi and keeps the list current. A load
 * runs on view creation, on each event the receiver hears and after a successful cancel. Each load
 * replaces the adapter's rows with Question objects parsed from the JSON array. Every server call
 * first needs a stored current user and an attached activity. Without them only an account tip is
 * shown and nothing is sent.
 */
package com.draviza.sdk.customerservice;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draviza.sdk.R;
import com.draviza.sdk.api.CustomerServiceApi;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.Question;
import com.draviza.sdk.common.BaseFragment;
import com.draviza.sdk.customerservice.callback.CancelCallback;
import com.draviza.sdk.customerservice.callback.JsonArrayListener;
import com.draviza.sdk.event.BaseReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.util.SdkPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's questions: a tap opens the replies, a question can be cancelled. The list reloads
 * when a question is submitted (101) or closed (110).
 */
public class QuestionReplyFragment extends BaseFragment {

  /**
   * Created in onCreateView before the first load, because the load callbacks write into it.
   */
  private QuestionAdapter adapter;
  /**
   * Created with each view and detached in onDestroyView, so the reload subscription lasts exactly
   * as long as the view.
   */
  private BaseReceiver eventReceiver;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.bbg_fragment_question_list, container, false);
    RecyclerView list = (RecyclerView) view.findViewById(R.id.question_list);
    list.setLayoutManager(new LinearLayoutManager(getContext()));
    adapter = new QuestionAdapter();
    list.setAdapter(adapter);
    // One annotated method serves both event numbers and simply reloads the whole list.
    eventReceiver = new BaseReceiver() {
      @Subscribe(event = {101, 110})
      void reload() {
        loadQuestions();
      }
    };
    // Runs on every view creation, including when the view is recreated.
    loadQuestions();
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Detaching keeps events that arrive after the view is gone from calling loadQuestions.
    eventReceiver.detach();
  }

  private void loadQuestions() {
    MAPIUser user = SdkPreferences.getCurrentLoginUser(getContext());
    if (user == null || getActivity() == null) {
      showTips(getString(R.string.bbg_tips_account_exception));
      return;
    }
    CustomerServiceApi.getInstance().loadQuestionList(getActivity(), user, new JsonArrayListener() {
      @Override
      public void onSuccess(JSONArray response) {
        // Clears, then refills, so each response replaces the list instead of adding to it, and
        // repeated reloads never duplicate rows.
        adapter.getDataList().clear();
        // A null response leaves the list empty after the clear, and the notify below still runs.
        for (int i = 0; response != null && i < response.length(); i++) {
          JSONObject item = response.optJSONObject(i);
          Question question = new Question();
          // Every field is read with an opt call, so a missing key gives 0 for the id and an empty
          // string for the text fields instead of throwing.
          question.setId(item.optLong("id"));
          question.setStatus(item.optString("status"));
          question.setType(item.optString("type"));
          question.setContent(item.optString("content"));
          question.setCreateTime(item.optString("createdTime"));
          adapter.getDataList().add(question);
        }
        // One full notify after the loop, since any row may have changed.
        adapter.notifyDataSetChanged();
      }

      @Override
      public void onFailure(int errorCode, String errorMessage) {
        // clear runs only on success, so on failure the old rows stay on screen under the tip.
        showTips(errorMessage);
      }
    });
  }

  /**
   * Uses the same user and activity checks as loading. On success the whole list is fetched again
   * instead of the row being dropped locally, so the shown statuses come from the server.
   */
  private void cancelQuestion(Question question) {
    MAPIUser user = SdkPreferences.getCurrentLoginUser(getContext());
    if (user == null || getActivity() == null) {
      showTips(getString(R.string.bbg_tips_account_exception));
      return;
    }
    CustomerServiceApi.getInstance().cancelQuestion(getActivity(), question.getId(), user, new CancelCallback() {
      @Override
      public void onSuccess() {
        loadQuestions();
      }

      @Override
      public void onFailure(int errorCode, String errorMessage) {
        showTips(errorMessage);
      }
    });
  }

  private class QuestionAdapter extends BaseAdapter<Question> {

    @NonNull
    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
      return new QuestionHolder(LayoutInflater.from(parent.getContext())
          .inflate(R.layout.bbg_item_question, parent, false));
    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
      // Final, so the click listeners below capture the question of this position.
      final Question question = dataList.get(position);
      QuestionHolder questionHolder = (QuestionHolder) holder;
      questionHolder.type.setText(question.getType());
      questionHolder.content.setText(question.getContent());
      questionHolder.time.setText(question.getCreateTime());
      // Only the exact value FINISHED hides cancel; any other status, including a missing one,
      // shows it.
      questionHolder.cancel.setVisibility("FINISHED".equals(question.getStatus()) ? View.GONE : View.VISIBLE);
      // Listeners are set on every bind, replacing those left from the row's previous position
      // after recycling.
      questionHolder.cancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          cancelQuestion(question);
        }
      });
      questionHolder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The question travels as a Serializable extra under the key question.
          startActivity(new Intent(getActivity(), MAPIQuestionReplyActivity.class).putExtra("question", question));
        }
      });
    }
  }

  /**
   * Static, and looks up the row's views once so each bind reuses them.
   */
  private static class QuestionHolder extends RecyclerView.ViewHolder {
    final TextView type;
    final TextView content;
    final TextView time;
    final View cancel;

    QuestionHolder(View itemView) {
      super(itemView);
      type = (TextView) itemView.findViewById(R.id.question_type_tv);
      content = (TextView) itemView.findViewById(R.id.content_tv);
      time = (TextView) itemView.findViewById(R.id.time_tv);
      cancel = itemView.findViewById(R.id.cancel_button);
    }
  }
}
