/*
 * Tests the customer-service screen a game opens: its tabs, the pending-orders tab, the question
 * form with an optional photo, and the reply screen where a question is answered, rated and
 * closed. openCustomerService asks the SDK to open it with role r1 and zone z1, builds the started
 * activity and keeps it in service and serviceController. page(), openPicker() and pickPhoto() all
 * read that field, so each test must open the screen first. Photos are real JPEG files in the
 * app's files directory, returned through an ACTION_PICK result.
 */
package com.draviza.sdk.customerservice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.SdkTestSupport;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.server.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * FileUriImageView replaces ImageView's setImageURI in every test here, because picked photos come
 * back as file uris.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileUriImageView.class)
public class CustomerServiceTest extends SdkTestSupport {

    /**
     * Set by openCustomerService; each later call replaces it, so the helpers act on the most
     * recently opened screen.
     */
    private MAPICustomerServiceActivity service;
    private ActivityController<MAPICustomerServiceActivity> serviceController;

    private MAPICustomerServiceActivity openCustomerService() throws Exception {
        // role_id r1 passed here comes back as the submitted question's roleId.
        DraviZaSdk.defaultSdk().openCustomerService(game, new SDKParams("role_id", "r1").put("zone_id", "z1"));
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(MAPICustomerServiceActivity.class.getName(), intent.getComponent().getClassName());
        serviceController = Robolectric.buildActivity(MAPICustomerServiceActivity.class, intent).setup();
        service = serviceController.get();
        settle();
        return service;
    }

    private ViewPager pager() {
        return service.findViewById(R.id.view_pager);
    }

    /**
     * Selects the page without animation and settles; it then returns the pager child at the same
     * index, so it relies on the children being in page order.
     */
    private View page(int position) {
        pager().setCurrentItem(position, false);
        settle0();
        return pager().getChildAt(position);
    }

    /**
     * Lets page() settle without declaring checked exceptions; any failure is rethrown unchecked
     * with its cause kept.
     */
    private static void settle0() {
        try {
            settle();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A picked photo: a JPEG of random pixels of the given size. */
    private static File photo(int size) throws Exception {
        // Random opaque pixels keep the JPEG from compressing much, so size drives file size; the
        // 2200 photo is the one the form must refuse as too large.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[size * size];
        // Seeded with size, so a given size always yields the same pixels and the same file.
        Random random = new Random(size);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt(0xffffff);
        }
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        // Named by size, so picking the same size again overwrites the earlier file.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo" + size + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        return file;
    }

    /** Taps the add-photo slot; the picker it opens. */
    private ShadowActivity.IntentForResult openPicker(View feedback) throws Exception {
        RecyclerView photos = feedback.findViewById(R.id.add_photo_list);
        // A RecyclerView has no item views until measured and laid out; the 600×600 box creates
        // them so the add-photo slot can be clicked.
        photos.measure(0, 0);
        photos.layout(0, 0, 600, 600);
        // The add-photo slot is the list's last child, after any photos already picked.
        photos.getChildAt(photos.getChildCount() - 1).findViewById(R.id.comment_image).performClick();
        settle();
        // The slot click must have started an activity for a result, and ACTION_PICK marks it as
        // the photo picker.
        ShadowActivity.IntentForResult picker = shadowOf(service).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        return picker;
    }

    /** Taps the add-photo slot and answers the picker with the file. */
    private void pickPhoto(View feedback, File file) throws Exception {
        ShadowActivity.IntentForResult picker = openPicker(feedback);
        // Returned with the picker's own intent so the screen matches it to its pending request;
        // the data is a file uri.
        shadowOf(service).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
    }

    private void chooseType(View feedback, int item) throws Exception {
        feedback.findViewById(R.id.question_type_layout).performClick();
        // The item index picks a question type from the dialog the layout click opened; index 0 is
        // submitted as RECHARGE in the test below.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        settle();
    }

    @Test
    public void withoutAUserOnlyAToastShows() throws Exception {
        // With no stored user the SDK starts no activity and only shows the account-exception
        // toast.
        SdkPreferences.setCurrentLoginUser(game, null);
        DraviZaSdk.defaultSdk().openCustomerService(game, new SDKParams());
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(game.getString(R.string.bbg_tips_account_exception), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTabsAndThePendingOrdersTab() throws Exception {
        initSdk();
        loginGuest("device-tabs");
        openCustomerService();
        // Three pages when no payment is stored; index 1 is the question form used by the other
        // tests and index 2 the feedback list.
        assertEquals(3, pager().getAdapter().getCount());
        assertEquals("FAQ", pager().getAdapter().getPageTitle(0));
        assertEquals(service.getString(R.string.bbg_text_feedback_list), pager().getAdapter().getPageTitle(2));
        // The FAQ page's images load once the page has loaded.
        WebView faq = page(0).findViewById(R.id.web);
        // Nothing loads in the test WebView, so its client's onPageFinished is called by hand with
        // the last loaded url.
        shadowOf(faq).getWebViewClient().onPageFinished(faq, shadowOf(faq).getLastLoadedUrl());
        assertFalse(faq.getSettings().getBlockNetworkImage());
        // The tab strip's first child holds one view per tab, in page order.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) service.findViewById(R.id.sliding_tab_layout)).getChildAt(0);
        assertEquals("FAQ", ((TextView) tabs.getChildAt(0).findViewById(R.id.tab_tv)).getText().toString());
        tabs.getChildAt(2).performClick();
        assertEquals(2, pager().getCurrentItem());
        assertTrue(tabs.getChildAt(2).isSelected());
        // Finished so the next openCustomerService builds a new screen after the payment is
        // stored.
        service.finish();

        PaymentResult result = new PaymentResult();
        result.setOrderNum("DZ-pending");
        result.setProductName("Gems");
        result.setPriceText("KRW1200.0");
        result.setPayTime(0L);
        // With a stored payment result the pager has four pages and page 0 holds the pending-order
        // list.
        SdkPreferences.addPaymentResult(game, result);
        openCustomerService();
        assertEquals(4, pager().getAdapter().getCount());
        View pending = page(0);
        RecyclerView list = pending.findViewById(R.id.pending_order_list);
        // Laid out so the order row exists and its fields can be read.
        list.measure(0, 0);
        list.layout(0, 0, 600, 600);
        assertEquals("Gems", ((TextView) list.getChildAt(0).findViewById(R.id.product_name_tv)).getText().toString());
        assertEquals("DZ-pending", ((TextView) list.getChildAt(0).findViewById(R.id.order_num_tv)).getText().toString());
    }

    @Test
    public void questionsAreSubmittedWithAndWithoutAPhotoAndListed() throws Exception {
        // Granted before the screen opens, so any check for it during the photo flow passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        initSdk();
        MAPIUser user = loginGuest("device-questions");
        openCustomerService();
        View feedback = page(1);
        chooseType(feedback, 0);
        ((EditText) feedback.findViewById(R.id.input_content_et)).setText("I paid but got nothing");
        File file = photo(64);
        pickPhoto(feedback, file);
        RecyclerView photos = feedback.findViewById(R.id.add_photo_list);
        // Two adapter items: the picked photo and the add-photo slot.
        waitFor(() -> photos.getAdapter().getItemCount() == 2);
        feedback.findViewById(R.id.submit_button).performClick();
        // After event 101 the server holds the question with the chosen type, the role id given on
        // open, and a picUrl under the bbg_oss_url prefix.
        waitFor(() -> events.has(101));
        AccountServer.Question question = server.questions().get(0);
        assertEquals("RECHARGE", question.params.get("type"));
        assertEquals("r1", question.params.get("roleId"));
        String url = question.params.get("picUrl");
        assertTrue(url.startsWith(service.getString(R.string.bbg_oss_url)));
        // The part of the url after the prefix is the stored object's key; a non-empty object
        // shows the photo was really uploaded.
        assertTrue(server.object(url.substring(service.getString(R.string.bbg_oss_url).length())).length > 0);

        chooseType(feedback, 3);
        ((EditText) feedback.findViewById(R.id.input_content_et)).setText("More levels please");
        feedback.findViewById(R.id.submit_button).performClick();
        waitFor(() -> server.questions().size() == 2);
        // Without a photo picUrl is sent as an empty string, not left out.
        assertEquals("", server.questions().get(1).params.get("picUrl"));

        // After submitting, the screen has moved to the list page, which must show both questions.
        assertEquals(2, pager().getCurrentItem());
        RecyclerView list = pager().getChildAt(2).findViewById(R.id.question_list);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void theFormRejectsNoTypeNoContentAndAPhotoOverTwoMegabytes() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        initSdk();
        loginGuest("device-form");
        openCustomerService();
        View feedback = page(1);
        ((EditText) feedback.findViewById(R.id.input_content_et)).setText("text");
        feedback.findViewById(R.id.submit_button).performClick();
        // With content but no type the type toast shows; then whitespace-only content counts as
        // empty.
        assertEquals(service.getString(R.string.mapi_question_choose_question_type), ShadowToast.getTextOfLatestToast());
        chooseType(feedback, 1);
        ((EditText) feedback.findViewById(R.id.input_content_et)).setText("  ");
        feedback.findViewById(R.id.submit_button).performClick();
        assertEquals(service.getString(R.string.bbg_tips_feedback_content_can_not_empty), ShadowToast.getTextOfLatestToast());

        // The oversize photo ends in the too-large toast and nothing reaches the server.
        pickPhoto(feedback, photo(2200));
        waitFor(() -> service.getString(R.string.bbg_tips_upload_image_too_large).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.questions().isEmpty());

        // Leaving while a photo is compressed: its result comes to no screen.
        File file = photo(1000);
        ShadowActivity.IntentForResult picker = openPicker(feedback);
        shadowOf(service).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        service.finish();
        serviceController.destroy();
        // Real-time sleep so the work on the photo can finish after the screen is destroyed;
        // settle then runs whatever it posted, and the test passes only if none of that throws.
        Thread.sleep(2000);
        settle();
    }

    @Test
    public void aQuestionsRepliesAreAnsweredRatedAndClosedAndAnotherIsCancelled() throws Exception {
        initSdk();
        loginGuest("device-replies");
        openCustomerService();
        View feedback = page(1);
        // Submits two questions one at a time, waiting for the server count each time, so server
        // question 0 is the first.
        for (String content : new String[]{"First question", "Second question"}) {
            chooseType(feedback, 1);
            ((EditText) feedback.findViewById(R.id.input_content_et)).setText(content);
            feedback.findViewById(R.id.submit_button).performClick();
            int count = content.startsWith("First") ? 1 : 2;
            waitFor(() -> server.questions().size() == count);
        }
        long first = server.questions().get(0).id;
        // The staff reply's id is kept to match it against the rated reply later.
        long staffReply = server.addStaffReply(first, "We are checking", "agent7");

        RecyclerView list = page(2).findViewById(R.id.question_list);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        // A taller layout so both rows exist; child 1 is the second question, whose cancel removes
        // it from the server and then from the list.
        list.layout(0, 0, 600, 1200);
        list.getChildAt(1).findViewById(R.id.cancel_button).performClick();
        waitFor(() -> server.questions().size() == 1);
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        // Laid out again because the list changed after the cancel.
        list.measure(0, 0);
        list.layout(0, 0, 600, 1200);
        list.getChildAt(0).performClick();
        Intent open = shadowOf(service).getNextStartedActivity();
        // The row click opens the reply screen with the Question as a serializable extra, whose id
        // must be the first question's.
        assertEquals(first, ((com.draviza.sdk.api.model.Question) open.getSerializableExtra("question")).getId());
        MAPIQuestionReplyActivity replies = Robolectric.buildActivity(MAPIQuestionReplyActivity.class, open).setup().get();
        ListView replyList = replies.findViewById(R.id.listview);
        // Row 1 of the two is the staff reply, shown on the left.
        waitFor(() -> replyList.getAdapter().getCount() == 2);
        View staffRow = replyList.getAdapter().getView(1, null, replyList);
        assertEquals("We are checking", ((TextView) staffRow.findViewById(R.id.left_msg_tv)).getText().toString());

        ((EditText) replies.findViewById(R.id.input_content_et)).setText("Thanks");
        replies.findViewById(R.id.send_button).performClick();
        // The user's reply becomes the question's second server reply, after the staff reply.
        waitFor(() -> server.questions().get(0).replies.size() == 2);
        assertEquals("Thanks", server.questions().get(0).replies.get(1).optString("content"));

        // The rating starts from the staff row; the 4 stars land on server reply 0, the staff
        // reply.
        staffRow.findViewById(R.id.left_rating_layout).performClick();
        RatingDialog rating = (RatingDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(4);
        rating.findViewById(R.id.positiveButton).performClick();
        waitFor(() -> server.questions().get(0).replies.get(0).optInt("star") == 4);
        assertEquals(staffReply, server.questions().get(0).replies.get(0).optLong("id"));

        // Closing asks for confirmation; after event 110 the question is FINISHED and the input
        // area is hidden.
        replies.findViewById(R.id.close_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> events.has(110));
        assertEquals("FINISHED", server.questions().get(0).status);
        assertEquals(View.GONE, replies.findViewById(R.id.bottom_layout).getVisibility());
    }
}
