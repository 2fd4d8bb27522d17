/*
 * Provides a dialog that closes when touched outside it, plus a Builder that puts a title, buttons
 * and one body into the mapi_custom_dialog layout. The setters only store values; nothing is
 * inflated until create, which reads every field once. Settings changed after create therefore
 * have no effect on a dialog already built. Button and item clicks call the given listener with
 * the dialog and then dismiss it.
 */
package com.draviza.sdk.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draviza.sdk.R;

public class CustomDialog extends Dialog {

    /**
     * All three constructors make the dialog close when the user touches outside its window.
     */
    public CustomDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.setCanceledOnTouchOutside(true);
    }

    public CustomDialog(Context context, int theme) {
        super(context, theme);
        this.setCanceledOnTouchOutside(true);
    }

    public CustomDialog(Context context) {
        super(context);
        this.setCanceledOnTouchOutside(true);
    }

    /**
     * Holds the settings for one dialog; the Activity supplies string resources and the layout
     * inflater.
     */
    public static class Builder {
        private Activity activity;
        private String title;
        private String positiveText;
        private String negativeText;
        private String message;
        /**
         * Defaults to true; create uses it only to show or hide the title area.
         */
        private boolean cancelable = true;
        private String[] items;
        private View customView;
        private OnClickListener positiveListener;
        private OnClickListener negativeListener;
        private OnClickListener itemListener;
        /**
         * Width and height passed to setContentView. Both stay wrap content unless setWidth or
         * setHeight is called before create.
         */
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            this.message = (String) activity.getText(messageId);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setTitle(int stringId) {
            this.title = activity.getText(stringId).toString();
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setCustomView(View view) {
            this.customView = view;
            return this;
        }

        /**
         * Loads the item labels from a string-array resource. The listener receives the tapped row
         * index as its which argument.
         */
        public Builder setItems(int stringArrayId, OnClickListener listener) {
            this.items = activity.getResources().getStringArray(stringArrayId);
            this.itemListener = listener;
            return this;
        }

        public Builder setItems(String[] items, OnClickListener listener) {
            this.items = items;
            this.itemListener = listener;
            return this;
        }

        public Builder setPositiveButton(int positiveTextId, OnClickListener positiveListener) {
            this.positiveText = (String) activity.getText(positiveTextId);
            this.positiveListener = positiveListener;
            return this;
        }

        public Builder setPositiveButton(String positiveText, OnClickListener positiveListener) {
            this.positiveText = positiveText;
            this.positiveListener = positiveListener;
            return this;
        }

        public Builder setNegativeButton(int negativeTextId, OnClickListener negativeListener) {
            this.negativeText = (String) activity.getText(negativeTextId);
            this.negativeListener = negativeListener;
            return this;
        }

        public Builder setNegativeButton(String negativeText, OnClickListener negativeListener) {
            this.negativeText = negativeText;
            this.negativeListener = negativeListener;
            return this;
        }

        public CustomDialog create() {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The dialog is built first so the click handlers below can capture it.
            final CustomDialog dialog = new CustomDialog(activity, R.style.MAPI_Dialog);

            View layout = inflater.inflate(R.layout.mapi_custom_dialog, null);
            LinearLayout footerLayout = ((LinearLayout) layout.findViewById(R.id.footer));
            // The footer is hidden only when neither button has text. A button that has text but a
            // null listener is still shown and only dismisses the dialog.
            if (positiveText == null && negativeText == null) {
                footerLayout.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(title)) {
                ((TextView) layout.findViewById(R.id.title)).setText(title);
            }
            // When cancelable is false the whole title area is hidden, even if a title was set.
            if (!cancelable) {
                layout.findViewById(R.id.title_layout).setVisibility(View.GONE);
            } else {
                layout.findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
            }
            if (positiveText != null) {
                Button bu = (Button) layout.findViewById(R.id.positiveButton);
                bu.setText(positiveText);
                bu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null listener is allowed; the dialog is dismissed after the listener
                        // in either case.
                        if (positiveListener != null) {
                            positiveListener.onClick(dialog,
                                    DialogInterface.BUTTON_POSITIVE);
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                layout.findViewById(R.id.positiveButton)
                        .setVisibility(View.GONE);
            }
            if (negativeText != null) {
                Button bu = (Button) layout.findViewById(R.id.negativeButton);
                bu.setText(negativeText);
                bu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (negativeListener != null) {
                            negativeListener.onClick(dialog,
                                    DialogInterface.BUTTON_NEGATIVE);
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                layout.findViewById(R.id.negativeButton)
                        .setVisibility(View.GONE);
            }

            // Only one body is used, checked in this order: message, then custom view, then items.
            // For example, if both a message and items are set, the list is never inflated.
            if (message != null) {
                ViewStub viewMessageStub = (ViewStub) layout.findViewById(R.id.view_message);
                // The message view sits in a ViewStub and exists only after inflate, so
                // text_message is looked up after this call.
                viewMessageStub.inflate();
                TextView messageTv = (TextView) layout.findViewById(R.id.text_message);
                messageTv.setText(message);
            } else if (customView != null) {
                LinearLayout contentLayout = (LinearLayout) layout.findViewById(R.id.content);
                // Clears the layout's default content before adding the caller's view.
                contentLayout.removeAllViews();
                contentLayout.addView(customView);
            } else if (items != null) {
                ViewStub viewItemsStub = (ViewStub) layout.findViewById(R.id.view_items);
                viewItemsStub.inflate();
                ListView itemsLv = (ListView) layout.findViewById(R.id.list_items);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.mapi_view_custom_dialog_list_item, items);
                itemsLv.setAdapter(adapter);
                itemsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row position is passed as the which argument, so the first item
                        // gives 0.
                        itemListener.onClick(dialog, position);
                        dialog.dismiss();
                    }
                });
            }

            // Uses the builder's width and height, which are wrap content in both directions by
            // default.
            dialog.setContentView(layout, new ViewGroup.LayoutParams(width, height));
            return dialog;
        }

        /**
         * Returns void, unlike the other setters, so it cannot be chained; it must be called
         * before create to take effect.
         */
        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }

}
