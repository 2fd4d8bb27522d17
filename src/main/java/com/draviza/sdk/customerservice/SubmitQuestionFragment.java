/*
 * Collects a customer-service question (a type picked from a dialog, up to 200 characters of text
 * and up to three photos) and submits it through CustomerServiceApi together with the player's
 * role and server. Each picked photo is compressed on a worker thread and rejected above 2 MiB. It
 * is then uploaded to OSS with credentials fetched for that upload, and both the worker and the
 * upload callback report back through UploadHandler, which drives the loading dialog and the photo
 * grid. The grid's adapter keeps one string per cell, "localPath@remoteUrl" for a photo or "" for
 * the trailing add slot, and submission sends the remote URLs joined by ";". Storage permission is
 * checked before the image picker opens, with a rationale dialog or a settings dialog when it is
 * refused.
 */
package com.draviza.sdk.customerservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.draviza.sdk.R;
import com.draviza.sdk.SdkManager;
import com.draviza.sdk.api.CustomerServiceApi;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.common.BaseFragment;
import com.draviza.sdk.customerservice.callback.FeedbackCallback;
import com.draviza.sdk.customerservice.callback.JsonObjectCallback;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.lib.network.NetworkClient;
import com.draviza.sdk.util.DialogLayoutUtils;
import com.draviza.sdk.util.ImageUtils;
import com.draviza.sdk.util.LoadingDialog;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.sdk.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Registers itself as the click listener for the question-type row and the submit button; onClick
 * tells them apart by view id.
 */
public class SubmitQuestionFragment extends BaseFragment implements View.OnClickListener {


  private Button submitButton;
  /**
   * Labels shown in the type dialog. questionTypeValues gives, for each label position, the index
   * into questionTypeCodes that is sent to the server.
   */
  public String[] questionTypes;
  public int[] questionTypeValues;
  public String[] questionTypeCodes;

  private TextView questionTypeTv;
  private View questionTypeLayout;
  /**
   * Index into questionTypeCodes, or 7 while no type has been picked. 7 is one past the last code,
   * and submitQuestion refuses to send while it holds this value.
   */
  private int selectedType;
  private String content;
  private EditText contentEt;
  /**
   * Role and server details sent with every feedback. They are filled once in onCreate and stay
   * null if neither the arguments nor the saved role info supply them.
   */
  private String roleId;
  private String roleName;
  private String serverId;
  private String serverName;
  MAPICustomerServiceActivity activity;

  private OSSCredentialProvider credentialProvider;
  private ClientConfiguration ossConfig;
  private OSSClient ossClient;
  /**
   * Built in onCreate with no explicit looper, so it handles messages on the thread that created
   * the fragment. The compression thread and the OSS callback reach the UI only through it.
   */
  private UploadHandler handler;
  private RecyclerView photoList;
  private ArrayList<String> photoPaths;
  private AddPhotoAdapter photoAdapter;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity must be a MAPICustomerServiceActivity; any other context makes this cast
    // throw ClassCastException.
    activity = (MAPICustomerServiceActivity) context;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Arguments win unless roleId or serverId is the empty string. A missing key makes getString
    // return null, which is not equal to "", so the arguments branch is still taken and the fields
    // end up null.
    if (getArguments() != null && !"".equals(getArguments().getString("roleId"))
        && !"".equals(getArguments().getString("serverId"))) {
      roleId = getArguments().getString("roleId");
      roleName = getArguments().getString("roleName");
      serverId = getArguments().getString("serverId");
      serverName = getArguments().getString("serverName");

    } else {
      // Fallback to the role saved in preferences, using its zone as the server.
      RoleInfo roleInfo = SdkPreferences.getRoleInfo(activity);
      if (roleInfo != null) {
        roleId = roleInfo.getRoleId();
        roleName = roleInfo.getRoleName();
        serverId = roleInfo.getZoneId();
        serverName = roleInfo.getZoneName();
      }
    }
    // Must exist before any photo is picked, because handlePickedImage and uploadToOss post to it.
    handler = new UploadHandler();
    initOssConfig();
  }


  /**
   * Only prepares the configuration here; the OSSClient itself is built in uploadImage once
   * credentials are known.
   */
  private void initOssConfig() {
    ossConfig = new ClientConfiguration();
    // 连接超时15秒。
    ossConfig.setConnectionTimeout(15 * 1000);
    // socket超时15秒。
    ossConfig.setSocketTimeout(15 * 1000);
    // 最大并发请求数5个。
    ossConfig.setMaxConcurrentRequest(5);
    // 最大错误重试次数2次。

    ossConfig.setMaxErrorRetry(2);

    // Turns on the OSS SDK's own log output.
    OSSLog.enableLog();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = null;
    // Portrait and landscape use separate layouts, and both must contain every view id looked up
    // below.
    if (DialogLayoutUtils.isPortrait(activity)) {
      view = inflater.inflate(R.layout.bbg_fragment_question_layout, null, false);
    } else {
      view = inflater.inflate(R.layout.bbg_fragment_question_landscape_layout, null, false);
    }
    // Reset on every view creation, so a recreated view starts with no type chosen.
    selectedType = 7;
    questionTypes =
        new String[]{getString(R.string.bbg_text_purchases_problem), getString(R.string.bbg_text_account_problem),
            getString(R.string.bbg_text_game_strategy_problem), getString(R.string.bbg_text_suggestions_feedback),
            getString(R.string.bbg_text_other_problem)};
    // Maps dialog positions to code indexes: position 3 (suggestions) gives 4, which is "SUGGEST",
    // and position 4 gives 6, "OTHERS". Codes 3 and 5 are never chosen from the dialog.
    questionTypeValues = new int[]{0, 1, 2, 4, 6};
    questionTypeCodes = new String[]{"RECHARGE", "ACCOUNT", "RAIDERS", "QUERY", "SUGGEST", "BUG", "OTHERS"};

    questionTypeTv = (TextView) view.findViewById(R.id.question_type_tv);
    questionTypeLayout = view.findViewById(R.id.question_type_layout);
    questionTypeLayout.setOnClickListener(this);
    submitButton = (Button) view.findViewById(R.id.submit_button);
    submitButton.setOnClickListener(this);
    contentEt = (EditText) view.findViewById(R.id.input_content_et);
    // Caps typed and pasted text at 200 characters.
    contentEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
    questionTypeTv.setText(getString(R.string.mapi_question_choose_question_type));
    photoList = (RecyclerView) view.findViewById(R.id.add_photo_list);
    setupPhotoList();
    return view;
  }

  private void setupPhotoList() {
    photoPaths = new ArrayList<>();
    // The single "" entry is the add slot, the cell that opens the picker when tapped.
    photoPaths.add("");
    // Three columns, the same as maxPhotoCount, so a full set of photos fits on one row.
    GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 3);
    photoList.setLayoutManager(gridLayoutManager);
    photoAdapter = new AddPhotoAdapter(new PhotoActionListener() {
      @Override
      public void onAddPhoto() {
        // Reached only when an empty cell is tapped; the permission check opens the picker itself
        // once access is granted.
        requestStoragePermission();
      }

      @Override
      public void onPhotoClick(int position) {

      }
    });
    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
      @Override
      public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
          RecyclerView.ViewHolder target) {

        int fromPosition = viewHolder.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        // Refuses any drag that starts or ends on the last cell while that cell is the empty add
        // slot, which keeps the slot at the end. When three photos fill the grid, the last cell
        // holds a photo and every move is allowed.
        if (fromPosition == photoAdapter.getDataList().size() - 1
            || toPosition == photoAdapter.getDataList().size() - 1) {
          if (StringUtils.isEmpty(photoAdapter.getDataList().get(photoAdapter.getDataList().size() - 1))) {
            return false;
          }
        }
        // Moves the entry in the backing list before notifying, so the list order matches what the
        // grid shows.
        photoAdapter.getDataList().add(toPosition, photoAdapter.getDataList().remove(fromPosition));
        photoAdapter.notifyItemMoved(fromPosition, toPosition);
        return true;
      }

      @Override
      public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

      }

      @Override
      public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag is allowed in every direction and swipe in none, because makeFlag is given only the
        // drag state.
        final int dragFlags =
            ItemTouchHelper.LEFT | ItemTouchHelper.UP | ItemTouchHelper.RIGHT | ItemTouchHelper.DOWN
                | ItemTouchHelper.START | ItemTouchHelper.END;

        return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, dragFlags);
      }

    });
    itemTouchHelper.attachToRecyclerView(photoList);
    photoList.setAdapter(photoAdapter);
    photoAdapter.setData(photoPaths);
  }


  /**
   * Grid adapter for picked photos. Each entry is either "localPath@remoteUrl" or "" for the add
   * slot, and at most one "" entry exists, always last.
   */
  class AddPhotoAdapter extends BaseAdapter<String> {

    private final int maxPhotoCount = 3;
    private int selectedPosition = -1;
    private AddPhotoViewHolder selectedHolder;
    private PhotoActionListener photoListener;

    public AddPhotoAdapter(PhotoActionListener listener) {
      this.photoListener = listener;
    }

    /**
     * Fills the cell that was last tapped (selectedPosition and selectedHolder, both set in the
     * click listener) with a photo that has already been uploaded.
     */
    public void setPhoto(String path, String url) {
      getDataList().set(selectedPosition, path + "@" + url);
      selectedHolder.photoImage.setTag(R.string.local_url, path);
      // Adds a new add slot while there is room. Example: ["a@u"] holds one item, 1 < 3, so it
      // becomes ["a@u", ""]. When a third photo fills index 2 the count is already 3, no slot is
      // appended, and the grid stays full.
      if (getItemCount() < maxPhotoCount) {
        notifyItemInserted(getItemCount());
        dataList.add(getItemCount(), "");
        // Refreshes both the filled cell and the new slot after it.
        notifyItemRangeChanged(selectedPosition, 2);
      } else {
        notifyItemChanged(selectedPosition);
      }
    }

    @Override
    public void bindItemViewHolder(final RecyclerView.ViewHolder holder, final int position) {
      if (holder instanceof AddPhotoViewHolder) {
        final AddPhotoViewHolder mHolder = (AddPhotoViewHolder) holder;
        String photoPath = getItem(position);
        // Index 0 is the local path shown in the cell. The remote URL after "@" is only read by
        // joinImageUrls.
        String[] photoInfo = photoPath.split("@");
        if (!StringUtils.isEmpty(photoPath)) {
          // Shows the local file directly, not the uploaded copy.
          mHolder.photoImage.setImageURI(Uri.parse("file://" + photoInfo[0]));
          // The tag mirrors the entry. An empty tag marks the add slot, and the click listener
          // reads it to choose between adding and viewing.
          mHolder.photoImage.setTag(R.string.local_url, photoInfo[0]);
          mHolder.deleteImage.setVisibility(View.VISIBLE);
        } else {
          mHolder.photoImage.setImageURI(null);
          mHolder.photoImage.setTag(R.string.local_url, "");
          mHolder.deleteImage.setVisibility(View.GONE);
        }
        mHolder.photoImage.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Reads the holder's current adapter position, not the bound position, because drags
            // and deletions shift cells without rebinding them.
            selectedPosition = mHolder.getAdapterPosition();
            selectedHolder = mHolder;
            if (StringUtils.isEmpty((String) mHolder.photoImage.getTag(R.string.local_url))) {
              photoListener.onAddPhoto();
            } else {
              photoListener.onPhotoClick(selectedPosition);
            }
          }
        });
        mHolder.deleteImage.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            System.out.println("removePosition:" + position + "---" + mHolder.getAdapterPosition());
            // Removes by current adapter position for the same reason as the click listener.
            int removePosition = mHolder.getAdapterPosition();

            // A non-empty last entry means the grid was full with no add slot, so after removing a
            // photo a fresh slot is appended. Example: ["a@u","b@v","c@w"] with b removed becomes
            // ["a@u","c@w",""].
            if (!StringUtils.isEmpty(getDataList().get(getDataList().size() - 1))) {
              notifyItemRemoved(removePosition);
              dataList.remove(removePosition);
              notifyItemRangeChanged(removePosition, getItemCount() - removePosition);
              notifyItemInserted(getItemCount());
              dataList.add(getItemCount(), "");
              notifyItemRangeChanged(getItemCount() - 1, 1);
            } else {
              // A slot already exists, so only the photo is removed; ["a@u",""] becomes [""].
              notifyItemRemoved(removePosition);
              dataList.remove(removePosition);
              notifyItemRangeChanged(removePosition, getItemCount() - removePosition);

            }
          }
        });

      }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
      // Inflates with the parent but does not attach, letting the RecyclerView add the cell
      // itself.
      LayoutInflater inflater = (LayoutInflater) activity.getSystemService
          (Context.LAYOUT_INFLATER_SERVICE);
      View itemView = inflater.inflate(R.layout.recycler_item_add_photo, parent, false);
      return new AddPhotoViewHolder(itemView);
    }


    /**
     * Holds a cell's photo view and its delete button.
     */
    public class AddPhotoViewHolder extends RecyclerView.ViewHolder {
      ImageView photoImage;
      ImageView deleteImage;

      public AddPhotoViewHolder(View itemView) {
        super(itemView);
        this.photoImage = (ImageView) itemView.findViewById(R.id.comment_image);
        this.deleteImage = (ImageView) itemView.findViewById(R.id.delete_comment_image);
      }
    }

  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Cancelled pickers and results without data are ignored, so the tapped cell stays an add
    // slot.
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case REQUEST_PICK_IMAGE:
          if (data != null) {
            Uri selectedImage = data.getData();
            handlePickedImage(selectedImage);
          }
          break;
        default:
          break;
      }
    }
  }

  private void handlePickedImage(final Uri uri) {
    // Resolved on the calling thread before the worker starts; compressImage gets both the Uri and
    // this path.
    final String filePath = ImageUtils.getFilePathFromUri(activity, uri);   //圖片地址
    // Compression runs off the UI thread. Each outcome is posted to the handler as a fresh
    // Message, because a Message must not be sent twice.
    new Thread(new Runnable() {
      @Override
      public void run() {
        Message message = new Message();
        message.what = MSG_START;
        handler.sendMessage(message);
        //文件壓縮
        File file = ImageUtils.compressImage(uri, activity, filePath);
        if (file == null) {
          //文件無法獲得
          message = new Message();
          message.what = MSG_FAILED;
          handler.sendMessage(message);
        } else {
          // Limit is 2 * 1024 * 1024 = 2,097,152 bytes, checked after compression.
          if (file.length() > 2 * 1024 * 1024) {
            message = new Message();
            message.what = MSG_TOO_LARGE;
            handler.sendMessage(message);
          } else {
            message = new Message();
            message.what = MSG_SUCCESS;
            // Passes the compressed copy's path, not the original image's path, on to the upload.
            message.obj = file.getPath();
            handler.sendMessage(message);
          }
        }
      }
    }).

        start();
  }

  /**
   * Message codes shared by the compression thread, the OSS callback and UploadHandler.
   */
  private final int MSG_TOO_LARGE = -1;
  private final int MSG_SUCCESS = 0;
  private final int MSG_START = 1;
  private final int MSG_FAILED = 2;
  private final int MSG_UPLOADED = 11;
  public static final int REQUEST_CODE_IMAGE = 2001;

  /**
   * Runs on the handler's thread, where it is safe to touch views, the loading dialog and the
   * adapter.
   */
  private class UploadHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // A result that arrives after the views are destroyed is dropped.
      if (getView() == null) {
        return;
      }
      switch (msg.what) {
        case MSG_TOO_LARGE:
          showTips(getString(R.string.bbg_tips_upload_image_too_large));
          break;
        case MSG_FAILED:
          showTips(getString(R.string.bbg_tips_unable_obtain_image));
          break;
        case MSG_START:

          break;
        case MSG_SUCCESS:
          // The loading dialog stays up through the credential request and the upload. Every
          // success or failure path of uploadImage and uploadToOss dismisses it.
          LoadingDialog.getInstance().showLoading(activity);
          uploadImage(msg.obj.toString());
          break;
        case MSG_UPLOADED:
          LoadingDialog.getInstance().dismissLoadingDialog();
          // A two-element array of local path and remote URL, built in the OSS success callback.
          String[] pathAndUrl = (String[]) msg.obj;
          photoAdapter.setPhoto(pathAndUrl[0], pathAndUrl[1]);
          photoList.requestFocus();
          break;
      }
    }
  }

  private void uploadImage(String path) {
    // Uploads need a logged-in user with an id, because the credentials request and the object key
    // both use it.
    MAPIUser user = SdkPreferences.getCurrentLoginUser(activity);
    if (user != null && !TextUtils.isEmpty(user.getId())) {
      CustomerServiceApi.getInstance().loadCredentials(activity, user, new JsonObjectCallback() {
        @Override
        public void onSuccess(JSONObject result) {
          String securityToken = result.optString("securityToken");
          String accessKeySecret = result.optString("accessKeySecret");
          String accessKeyId = result.optString("accessKeyId");
          // Temporary STS credentials from the server, which the OSS client signs requests with.
          credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
          // A new client is built for each upload so it carries the credentials just fetched;
          // uploadToOss relies on this field being set first.
          ossClient = new OSSClient(activity, getString(R.string.bbg_oss_url), credentialProvider, ossConfig);
          StringBuilder sb = new StringBuilder();
          // Key layout is sdk/<gameId>/services/<userId><millis>.jpg, with no separator between
          // user id and time. Game 12, user 345 and time 1000 give "sdk/12/services/3451000.jpg".
          sb.append(String.format("sdk/%s/services/", SdkManager.getInstance().getGameId())).append(user.getId())
              .append(System.currentTimeMillis() + ".jpg");
          String objectKey = sb.toString();
          uploadToOss(objectKey, path);
        }

        @Override
        public void onFailure(final int errorCode, final String msg) {
          showTips(msg);
          LoadingDialog.getInstance().dismissLoadingDialog();
        }
      });
    } else {
      showTips(getString(R.string.bbg_tips_account_exception));
      LoadingDialog.getInstance().dismissLoadingDialog();
    }
  }

  public void uploadToOss(String object, final String localFile) {
    // An empty key or a missing file ends the upload with the loading dialog dismissed and nothing
    // shown in the grid.
    if (object.equals("")) {
      Log.w("AsyncPutImage", "ObjectNull");
      LoadingDialog.getInstance().dismissLoadingDialog();
      return;
    }

    File file = new File(localFile);
    if (!file.exists()) {
      Log.w("AsyncPutImage", "FileNotExist");
      Log.w("LocalFile", localFile);
      LoadingDialog.getInstance().dismissLoadingDialog();
      return;
    }

    // 构造上传请求
    PutObjectRequest put = new PutObjectRequest("your-bucket-name", object, localFile);

    // 异步上传时可以设置进度回调
    put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
      @Override
      public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
        updateProgress(request, currentSize, totalSize);
      }

      /**
       * 计算上传进度
       */
      private void updateProgress(PutObjectRequest request, long currentSize, long totalSize) {
        // Integer percentage in which the multiply comes first so the division keeps precision:
        // 512 of 2048 bytes gives 25.
        int progress = (int) (100 * currentSize / totalSize);
      }

    });

    // 异步上传
    ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {

      /**
       * 上传成功后回调
       */
      @Override
      public void onSuccess(PutObjectRequest request, PutObjectResult result) {
        Log.d("PutObject", "UploadSuccess");

        Log.d("Object", request.getObjectKey());
        Log.d("ImagePath=", getString(R.string.bbg_oss_url) + request.getObjectKey());
        Log.d("ETag", result.getETag());
        Log.d("RequestId", result.getRequestId());
        Log.d("UploadFilePath", request.getUploadFilePath());
        // Public address of the object: the configured OSS base URL followed by the object key,
        // the same value logged as ImagePath above.
        String serverUrl = getString(R.string.bbg_oss_url) + request.getObjectKey();
        Message message = new Message();
        message.what = MSG_UPLOADED;
        // Posted rather than applied here, so the adapter is updated on the handler's thread.
        message.obj = new String[]{localFile, serverUrl};
        handler.sendMessage(message);
      }

      /**
       * 上传失败后回调
       */
      @Override
      public void onFailure(PutObjectRequest request, ClientException clientException,
          ServiceException serviceException) {
        // A failure may carry a client exception, a service exception, or both; each non-null one
        // is logged before the tip is shown.
        LoadingDialog.getInstance().dismissLoadingDialog();
        // 请求异常
        if (clientException != null) {
          // 本地异常如网络异常等
          clientException.printStackTrace();
        }
        if (serviceException != null) {
          // 服务异常
          Log.e("ErrorCode", serviceException.getErrorCode());
          Log.e("RequestId", serviceException.getRequestId());
          Log.e("HostId", serviceException.getHostId());
          Log.e("RawMessage", serviceException.getRawMessage());
        }
        showTips(getString(R.string.bbg_tips_upload_image_failed));
      }
    });
  }


  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.question_type_layout) {
      showQuestionTypeDialog();
    } else if (id == R.id.submit_button) {
      submitQuestion();
    }
  }

  /**
   * Tapping an item shows its label and stores its mapped code index. Dismissing the dialog
   * changes nothing.
   */
  private void showQuestionTypeDialog() {
    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

    dialog.setItems(questionTypes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        questionTypeTv.setText(questionTypes[which]);
        selectedType = questionTypeValues[which];
      }
    });
    dialog.show();
  }

  /**
   * Used both as the picker's activity request code and as the storage permission request code, so
   * onActivityResult and onRequestPermissionsResult each match on it.
   */
  private static final int REQUEST_PICK_IMAGE = 2001; // 选取图片

  private void submitQuestion() {
    // Still the "none chosen" value set in onCreateView or resetForm.
    if (selectedType == 7) {
      showTips(getString(R.string.mapi_question_choose_question_type));
      return;
    }

    content = contentEt.getText().toString().trim();
    if ("".equals(content) || null == content) {
      showTips(getString(R.string.bbg_tips_feedback_content_can_not_empty));
      return;
    } else {
      LoadingDialog.getInstance().showLoading(activity);
      // selectedType indexes questionTypeCodes directly; choosing "Other" (value 6) sends
      // "OTHERS".
      CustomerServiceApi.getInstance().submitFeedback(activity, questionTypeCodes[selectedType],
          content, joinImageUrls(photoAdapter.getDataList()), roleId, roleName, serverId, serverName,
          new FeedbackCallback() {
            @Override
            public void onSuccess() {
              LoadingDialog.getInstance().dismissLoadingDialog();
              // Only a successful submit clears the form. On failure, the text, type and photos
              // stay so the user can retry.
              resetForm();
              EventPublisher.instance()
                  .publish(101);
            }

            @Override
            public void onFailure(int errorCode, String msg) {
              LoadingDialog.getInstance().dismissLoadingDialog();
              showTips(msg);
            }
          });
    }
  }

  /**
   * Collects the remote URL part of each photo entry and joins them with ";". Example: ["a@u1",
   * "b@u2", ""] gives "u1;u2", because the empty add slot is skipped. With no photos the result is
   * "".
   */
  private String joinImageUrls(List data) {
    String result = "";
    if (data != null && data.size() > 0) {
      List<String> imageUrls = new ArrayList<>();
      for (int i = 0; i < data.size(); i++) {
        if (data.get(i) != null && ((String) data.get(i)).length() > 0) {
          if (((String) data.get(i)).split("@").length > 0) {
            imageUrls.add(((String) data.get(i)).split("@")[1]);
          }
        }
      }
      result = StringUtils.join(imageUrls, ";");
    }
    return result;
  }

  private void resetForm() {
    // Restores the "none chosen" type, the prompt text, empty input and a grid holding only the
    // add slot.
    selectedType = 7;
    questionTypeTv.setText(getString(R.string.mapi_question_choose_question_type));
    contentEt.getText().clear();
    photoAdapter.clearData();
    // Puts back the single add slot that clearData removed, so the grid can take photos again.
    photoAdapter.addItem(0, "");
    photoAdapter.notifyDataSetChanged();
  }


  public void openImagePicker() {
    hideKeyboard();
    try {
      // The picker's result comes back through onActivityResult with this request code; the
      // exception path covers devices without an app that handles ACTION_PICK.
      startActivityForResult(
          new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
          REQUEST_PICK_IMAGE);
    } catch (Exception e) {
      e.printStackTrace();
      showMessage("Photo App not found");
    }
  }

  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) activity
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    // Uses the decor view's token, so the keyboard is hidden whichever field currently has focus.
    imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
  }

  private void requestStoragePermission() {
    // Write access to storage is required before picking. If it is already granted, the picker
    // opens right away.
    if (ContextCompat.checkSelfPermission(activity,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // True after an earlier refusal without "don't ask again": the reason is shown first, and
      // declining it ends with a toast.
      if (shouldShowRequestPermissionRationale(
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        new AlertDialog.Builder(activity)
            .setMessage(getString(R.string.bbg_text_need_storage_permission))
            .setPositiveButton(getString(R.string.bbg_text_ok), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                requestPermissions(
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PICK_IMAGE);
              }
            })
            .setNegativeButton(getString(R.string.bbg_text_cancel), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                showToast(getString(R.string.bbg_text_can_not_upload_photo));
              }
            }).setCancelable(false).show();
      } else {
        // First request, or the system no longer shows a rationale. The answer arrives in
        // onRequestPermissionsResult.
        requestPermissions(
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            REQUEST_PICK_IMAGE);
      }
    } else {
      openImagePicker();
    }
  }


  public void showToast(String str) {
    Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode,
      @NonNull String permissions[],
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // an interrupted request delivers empty arrays
    if (requestCode == REQUEST_PICK_IMAGE && grantResults.length > 0) {
      // Only the first result is read, since a single permission is requested.
      if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
        // A denial that also gives no rationale means the system will not ask again, so the only
        // way forward is the app's settings page.
        if (!shouldShowRequestPermissionRationale(permissions[0])) {
          showSettingsDialog(requestCode);
        } else {
          // Re-enters the check, which now shows the rationale dialog.
          requestStoragePermission();
        }
      } else {
        openImagePicker();
      }
    }
  }

  private void showSettingsDialog(final int requestCode) {
    new AlertDialog.Builder(activity)
        .setMessage(getString(R.string.bbg_text_open_permission))
        .setPositiveButton(getString(R.string.bbg_text_setting), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // Opens this app's system details page, where the permission can be granted by hand.
            Intent intent =
                new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
            startActivityForResult(intent, requestCode);
          }
        })
        .setNegativeButton(getString(R.string.bbg_text_cancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            showToast(getString(R.string.bbg_text_can_not_upload_photo));
          }
        }).setCancelable(false).show();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Drops queued upload and compression messages; handleMessage drops later ones, so none of
    // them runs against destroyed views after this point.
    handler.removeCallbacksAndMessages(null);
    // Also cancels the shared network client's outstanding requests when the view is torn down.
    NetworkClient.getInstance().cancelAll();
  }


  /**
   * Callbacks from the photo grid: onAddPhoto for the empty slot, onPhotoClick for a filled cell
   * at the given position.
   */
  interface PhotoActionListener {
    void onAddPhoto();

    void onPhotoClick(int position);
  }
}
