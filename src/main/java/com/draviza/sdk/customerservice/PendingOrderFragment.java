/*
 * Builds a one-column list from the payment results SdkPreferences holds and shows each result's
 * product, price, pay time and order number. The results are read once, when the view is created.
 * Results saved while the screen is open appear only after the view is created again. OrderAdapter
 * takes its rows from the data list it inherits, and OrderHolder keeps a row's four text views.
 */
package com.draviza.sdk.customerservice;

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
import com.draviza.sdk.common.BaseFragment;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.util.DateUtils;
import com.draviza.sdk.util.SdkPreferences;

import java.util.List;

/**
 * The payments whose results the server has not confirmed yet.
 */
public class PendingOrderFragment extends BaseFragment {

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.bbg_fragment_pending_order, container, false);
    RecyclerView list = (RecyclerView) view.findViewById(R.id.pending_order_list);
    list.setLayoutManager(new LinearLayoutManager(getContext()));
    OrderAdapter adapter = new OrderAdapter();
    List<PaymentResult> results = SdkPreferences.getPaymentResults(getContext());
    // A null result leaves the adapter's list empty and the screen shows no rows.
    if (results != null) {
      // Rows are added before setAdapter, so the first layout already shows them without any
      // notify call.
      adapter.getDataList().addAll(results);
    }
    list.setAdapter(adapter);
    return view;
  }

  private class OrderAdapter extends BaseAdapter<PaymentResult> {

    @NonNull
    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
      // The parent is passed only so LinearLayout-style params are created, and attachToRoot is
      // false because RecyclerView adds the row itself.
      return new OrderHolder(LayoutInflater.from(parent.getContext())
          .inflate(R.layout.bbg_item_pending_order, parent, false));
    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
      PaymentResult result = dataList.get(position);
      OrderHolder orderHolder = (OrderHolder) holder;
      orderHolder.productName.setText(result.getProductName());
      orderHolder.price.setText(result.getPriceText());
      // HH is the 24-hour clock, so a payment at 2:05:09 in the afternoon shows 14:05:09 after the
      // date.
      orderHolder.payTime.setText(DateUtils.format(result.getPayTime(), "yyyy-MM-dd HH:mm:ss"));
      orderHolder.orderNum.setText(result.getOrderNum());
    }
  }

  /**
   * Static, so holders keep no reference to the fragment. The four views are looked up once per
   * row view and reused whenever that row is recycled.
   */
  private static class OrderHolder extends RecyclerView.ViewHolder {
    final TextView productName;
    final TextView price;
    final TextView payTime;
    final TextView orderNum;

    OrderHolder(View itemView) {
      super(itemView);
      productName = (TextView) itemView.findViewById(R.id.product_name_tv);
      price = (TextView) itemView.findViewById(R.id.price_tv);
      payTime = (TextView) itemView.findViewById(R.id.pay_time_tv);
      orderNum = (TextView) itemView.findViewById(R.id.order_num_tv);
    }
  }
}
