/*
 * A dialog built entirely in its constructor: it inflates the rating layout in the MAPI_Dialog
 * style, sets the title and wires both buttons to the listener. The positive button reports the
 * RatingBar's current value as a float, and the negative one reports a cancel. Neither button
 * dismisses the dialog in this class, and both do nothing until setListener has been called.
 */
package com.draviza.sdk.customerservice;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.draviza.sdk.R;

/**
 * Asks the user to rate a staff reply with stars.
 */
public class RatingDialog extends Dialog {

  /**
   * Hears the user's choice.
   */
  public interface RatingListener {

    void onCancel();

    void onRated(float rating);
  }

  /**
   * Read when a button is clicked, not when the buttons are wired, so a listener set after
   * construction still gets the clicks.
   */
  private RatingListener listener;

  public RatingDialog(Context context) {
    super(context, R.style.MAPI_Dialog);
    setContentView(R.layout.bbg_dialog_rating);
    ((TextView) findViewById(R.id.title)).setText(R.string.bbg_rating_dialog_text);
    final RatingBar ratingBar = (RatingBar) findViewById(R.id.rating_bar);
    findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          // The rating may be fractional, for example 3.5 when the bar allows half steps; any
          // rounding is up to the listener.
          listener.onRated(ratingBar.getRating());
        }
      }
    });
    findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onCancel();
        }
      }
    });
  }

  /**
   * Returns this for chaining, as in new RatingDialog(context).setListener(l).show().
   */
  public RatingDialog setListener(RatingListener listener) {
    this.listener = listener;
    return this;
  }
}
