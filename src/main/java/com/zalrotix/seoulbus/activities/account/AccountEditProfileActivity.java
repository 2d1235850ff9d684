/*
 * A signed-in user edits the account here: rename it, see and manage linked logins, sign out, or
 * delete the account. onCreate leaves at once when there is no session. Otherwise it fills the
 * name field from UserSession and builds the login rows with refreshAuthList; each row's popup
 * menu comes from buildAuthMenuItems. Every network action shows a ProgressDialog and runs a
 * BackgroundTask on BackgroundExecutor. run() makes the HTTP call and calls succeed or fail, and
 * onResult dismisses the dialog, treats code 0 as success and hands other codes to the base class.
 * A rename finishes with RESULT_OK and a deletion finishes with 199.
 */
package com.zalrotix.seoulbus.activities.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.activities.base.BaseActivity;
import com.zalrotix.seoulbus.api.AccountApi;
import com.zalrotix.seoulbus.api.models.User;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.ui.ActionPopup;
import com.zalrotix.seoulbus.ui.ActionPopupListener;
import com.zalrotix.seoulbus.http.task.HttpTask;
import api.ApiUrls;
import com.zalrotix.util.ApiResponse;
import util.JsonUtil.JsonMode;
import util.JsonUtil;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import util.Logger;
import executor.BackgroundExecutor;
import com.zalrotix.util.task.BackgroundTask;
import com.squareup.picasso.Picasso;
import com.zalrotix.seoulbus.login.KakaoLoginPopupActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AccountEditProfileActivity extends BaseActivity implements
    android.view.View.OnClickListener {
  /**
   * Read by saveProfile, by the editor action and when building the menu, where its length enables
   * the Done button.
   */
  EditText nameField;
  private ViewGroup authWrap;
  private ViewGroup signOutWrap;
  private ViewGroup terminateWrap;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.account_edit_profile);

    // The check comes after setContentView, but no views are bound, images loaded or listeners
    // attached for a missing session.
    if (!UserSession.instance.isSignedIn()) {
      finish();
      return;
    }

    nameField = (EditText) findViewById(R.id.name);
    final ImageView profileImage = (ImageView) findViewById(R.id.img_profile);

    Picasso.get().load(UserSession.instance.getProfileImageUrl()).placeholder(R.drawable.default_profile)
        .into(profileImage);
    profileImage.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Toast.makeText(AccountEditProfileActivity.this, R.string.profile_img_edit_not_supported,
            Toast.LENGTH_SHORT).show();
      }
    });

    nameField.setText(UserSession.instance.getName());
    nameField.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before,
                                int count) {
        // Each edit rebuilds the options menu, so Done turns on and off as the field goes from
        // empty to non-empty.
        updateSaveButton();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    nameField
        .setOnEditorActionListener(new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView v, int actionId,
                                        KeyEvent event) {
            // Both the keyboard's Done action and a hardware Enter key land here, and both are
            // consumed by returning true.
            if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
              if (TextUtils.isEmpty(nameField.getText().toString())) {
                Toast.makeText(AccountEditProfileActivity.this,
                    getString(R.string.enter_account_name), Toast.LENGTH_SHORT)
                    .show();
              } else {
                // Enter sends ACTION_DOWN and then ACTION_UP, so saving only on UP (or on an IME
                // action, where event is null) makes one press save once.
                if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                  saveProfile();
                }
              }
              return true;
            }

            return false;
          }

        });

    authWrap = (ViewGroup) findViewById(R.id.auth_wrap);
    signOutWrap = (ViewGroup) findViewById(R.id.signout_wrap);
    terminateWrap = (ViewGroup) findViewById(R.id.terminate_account_wrap);
    authWrap.findViewById(R.id.auth_push).setOnClickListener(this);
    signOutWrap.findViewById(R.id.sign_out).setOnClickListener(this);
    terminateWrap.findViewById(R.id.terminate_account).setOnClickListener(this);

    refreshAuthList();
  }

  /**
   * Assumes the auth_push item is the last child of authWrap. For example, with 3 rows plus push
   * the count is 4, and removing index 0 three times leaves only push, so repeated calls never
   * duplicate rows.
   */
  final void refreshAuthList() {
    // remove all child views but keep 'push' item
    while (authWrap.getChildCount() > 1) {
      authWrap.removeViewAt(0);
    }

    LayoutInflater inf = getLayoutInflater();
    for (User.Auth auth : UserSession.instance.getAuths()) {
      View authItem = inf.inflate(R.layout.account_auth_item, authWrap,
          false);
      ImageView profileImage = (ImageView) authItem
          .findViewById(R.id.profile);
      ImageView authType = (ImageView) authItem.findViewById(R.id.auth_type);
      TextView label = (TextView) authItem.findViewById(R.id.auth_desc);
      View authMore = authItem.findViewById(R.id.auth_more);

      // Auth types not matched below keep the generic account icon.
      int authTypeIcon = R.drawable.ic_account;
      if ("email".equals(auth.getType())) {
        authTypeIcon = R.drawable.ic_action_mail;
      } else if ("facebook".equals(auth.getType())) {
        authTypeIcon = R.drawable.ic_facebook;
      } else if ("twitter".equals(auth.getType())) {
        authTypeIcon = R.drawable.ic_twitter_blue;
      } else if ("google".equals(auth.getType())) {
        authTypeIcon = R.drawable.common_signin_btn_icon_dark;
      }

      // With a provider photo, the photo fills the profile view and the type icon shows as a
      // badge. Without one, the type icon takes the profile slot and the badge is hidden.
      if (!TextUtils.isEmpty(auth.getAuthProfileImgUrl())) {
        Picasso.get().load(auth.getAuthProfileImgUrl())
            .placeholder(R.drawable.default_profile).into(profileImage);
        authType.setImageResource(authTypeIcon);
      } else {
        profileImage.setImageResource(authTypeIcon);
        authType.setVisibility(View.GONE);
      }
      label.setText(auth.getAuthDesc());

      // Rows with no available actions hide the more button. Otherwise the Auth is stored as the
      // tag so onClick can rebuild the menu for it.
      int[] menuList = buildAuthMenuItems(auth);
      if (menuList.length == 0) {
        authMore.setVisibility(View.GONE);
      } else {
        authMore.setOnClickListener(this);
        authMore.setTag(auth);
      }
      // Inserting before the last child keeps the push item at the bottom.
      authWrap.addView(authItem, authWrap.getChildCount() - 1);
    }
  }

  /**
   * Returns string resource IDs, which serve both as popup labels and as the keys onItemSelected
   * switches on. Unlink is offered only for non-email logins while more than one login is linked.
   * For example, with email and facebook linked, facebook gets unlink and email does not; with
   * facebook alone, it gets nothing.
   */
  private int[] buildAuthMenuItems(final User.Auth auth) {
    ArrayList<Integer> buttonList = new ArrayList<Integer>(2);
    if (!TextUtils.isEmpty(auth.getProfileUrl())) {
      buttonList.add(R.string.go_profile);
    }
    if (!"email".equals(auth.getType())
        && UserSession.instance.getAuths().size() > 1)
      buttonList.add(R.string.unlink_login);
    int[] ids = new int[buttonList.size()];
    for (int i = 0; i < ids.length; i++) ids[i] = buttonList.get(i);
    return ids;
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.auth_more:
        final User.Auth auth = (User.Auth) view.getTag();
        // The menu is recomputed from the current session at click time, not from the state when
        // the row was built.
        new ActionPopup(this, view).setItems(buildAuthMenuItems(auth))
            .setListener(new ActionPopupListener() {
              @Override
              public void onItemSelected(int resourceId) {
                switch (resourceId) {
                  case R.string.go_profile:
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(auth.getProfileUrl()));
                    startActivity(intent);
                    break;
                  case R.string.unlink_login:
                    final ProgressDialog dialog = ProgressDialog.show(
                        AccountEditProfileActivity.this, null, getString(R.string.wait));
                    BackgroundExecutor.execute(new BackgroundTask(
                        AccountEditProfileActivity.this) {
                      @Override
                      public void run() {
                        try {
                          Map<String, String> data = new HashMap<String, String>();
                          // The server identifies the login to remove by its type and uid.
                          data.put("auth_type", auth.getType());
                          data.put("auth_uid", auth.getUid());
                          ApiResponse response = HttpTask.post(
                              ApiUrls.LEGACY_ACCOUNT_UNLINK, data);
                          if (!response.isSuccess()) {
                            fail(response.getMessage());
                            return;
                          }

                          // The response carries the updated user. onResult stores it in the
                          // session and rebuilds the rows, so the unlinked login disappears.
                          User user = new User(response.getData());
                          succeed(user);
                        } catch (Exception e) {
                          Logger.error(e);
                          fail();
                        }
                      }

                      @Override
                      protected void onResult(int code, Object result) {
                        dialog.dismiss();
                        switch (code) {
                          case 0:
                            User user = (User) result;
                            UserSession.instance.setUser(user);
                            refreshAuthList();
                            break;
                          default:
                            super.onResult(code, result);
                            break;
                        }
                      }
                    });
                    break;
                }
              }
            }).show();

        break;
      case R.id.auth_push:
        Intent intent = new Intent(this, KakaoLoginPopupActivity.class);
        intent.putExtra("is_pushauth", true);
        // Request code 207 is matched in onActivityResult to rebuild the login list after a
        // successful push sign-in.
        startActivityForResult(intent, 207);
        break;
      case R.id.sign_out:
        confirmSignOut();
        break;
      case R.id.terminate_account:
        confirmTerminate();
        break;
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    AnalyticsLogger.trackScreen("/Account/Edit");
  }

  /** Rebuilds the menu, whose Done action is enabled only while the name is not empty. */
  final void updateSaveButton() {
    invalidateOptionsMenu();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Only item 100 (Done) is added. Ids 101 and 102 are handled in onOptionsItemSelected but are
    // never created here.
    final MenuItem item = menu.add(0, 100, 100, R.string.done);
    MenuItemCompat.setActionView(item, R.layout.action_button_done);
    MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
    View v = MenuItemCompat.getActionView(item);
    // The enabled state is fixed when the menu is built; updateSaveButton invalidates the menu to
    // recompute it.
    v.setEnabled(nameField.length() > 0);
    v.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The custom action view takes the click itself, so it forwards to onOptionsItemSelected
        // to reach case 100.
        onOptionsItemSelected(item);
      }
    });
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret = true;
    switch (item.getItemId()) {
      case 100:
        // Repeats the non-empty check because this path can be reached without the button's
        // enabled state.
        if (nameField.length() > 0) {
          saveProfile();
        }
        break;
      case 101:
        confirmSignOut();
        break;
      case 102:
        confirmTerminate();
        break;
      default:
        ret = super.onOptionsItemSelected(item);
    }
    return ret;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 207:
        // Code 207 is handled without calling super; every other code goes to the base class.
        if (resultCode == RESULT_OK)
          refreshAuthList();
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  private void confirmSignOut() {
    new AlertDialog.Builder(this).setMessage(R.string.sign_out_alert)
        .setPositiveButton(R.string.sign_out, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            final ProgressDialog progressDialog = ProgressDialog
                .show(AccountEditProfileActivity.this, null,
                    getString(R.string.wait));
            BackgroundExecutor.execute(new BackgroundTask(
                AccountEditProfileActivity.this) {
              @Override
              public void run() {
                try {
                  String id = UserSession.instance.getAccountId();
                  String token = UserSession.instance.getAuthToken();
                  // Calls AccountApi.deleteAccount and waits at most 5 seconds. A failure or
                  // timeout is only logged, and logout still follows.
                  AccountApi.deleteAccount(id, token).get(5, TimeUnit.SECONDS);
                } catch (Exception e) {
                  Logger.warn(e); // ignore deleteAccount result
                }
                // succeed() is always reached, so onResult ignores the code and always closes the
                // activity.
                UserSession.instance.logout();
                succeed();
              }

              @Override
              protected void onResult(int code, Object result) {
                progressDialog.dismiss();
                AccountEditProfileActivity.this.finish();
              }
            });
          }
        }).setNegativeButton(android.R.string.cancel, null).show();
  }

  /**
   * Deletion takes three steps: fetch a deletion token, confirm in a dialog, then post that token.
   * Nothing is deleted until the user confirms.
   */
  private void confirmTerminate() {
    final ProgressDialog dialog = ProgressDialog.show(this, null,
        getString(R.string.wait));
    BackgroundExecutor.execute(new BackgroundTask(this) {
      @Override
      public void run() {
        try {
          ApiResponse res = HttpTask.get(ApiUrls.LEGACY_ACCOUNT_DELETE_TOKEN);
          if (!res.isSuccess()) {
            fail(res.getMessage());
            return;
          }
          // The token is read from the "token" field of the response data parsed in API mode and
          // passed to onResult as the result.
          succeed((String) JsonUtil.parse(JsonMode.API, res.getData()).get("token"));
        } catch (Exception e) {
          Logger.error(e);
          fail();
        }
      }

      @Override
      protected void onResult(int code, Object result) {
        dialog.dismiss();
        switch (code) {
          case 0:
            final String token = (String) result;
            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(
                AccountEditProfileActivity.this)
                .setTitle(R.string.terminate_account_alert)
                .setMessage(R.string.terminate_account_alert_msg)
                .setPositiveButton(R.string.terminate_account,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialogInterface, int which) {
                        // The token fetched in the first step is sent along; cancelling the dialog
                        // leaves the account intact.
                        deleteAccountWithToken(token);
                      }
                    })
                .setNegativeButton(android.R.string.cancel, null);
            confirmDialog.show();
            break;
          default:
            super.onResult(code, result);
            break;
        }
      }

      private void deleteAccountWithToken(final String token) {
        final ProgressDialog dialog = ProgressDialog.show(
            AccountEditProfileActivity.this, null, getString(R.string.wait));
        BackgroundExecutor.execute(new BackgroundTask(
            AccountEditProfileActivity.this) {
          @Override
          public void run() {
            // The request body is only the token from the earlier step.
            Map<String, String> data = new HashMap<String, String>();
            data.put("token", token);
            try {
              ApiResponse response = HttpTask.post(
                  ApiUrls.LEGACY_ACCOUNT_DELETE, data);
              if (!response.isSuccess()) {
                fail(response.getMessage());
                return;
              }

              succeed();
            } catch (Exception e) {
              Logger.error(e);
              fail();
            }
          }

          @Override
          protected void onResult(int code, Object result) {
            dialog.dismiss();
            switch (code) {
              case 0:
                // The local session is cleared only after the server reports success.
                UserSession.instance.logout();
                // Result code 199 tells the calling activity that the account was deleted, as
                // opposed to RESULT_OK after a rename.
                AccountEditProfileActivity.this.setResult(199);
                AccountEditProfileActivity.this.finish();
                break;
              default:
                super.onResult(code, result);
                break;
            }

          }
        });
      }

    });

  }

  /**
   * Posts the field text as "name" and parses the returned data into a User, which replaces the
   * session user before succeed. The caller then sees RESULT_OK and can reread the name.
   */
  final void saveProfile() {
    final ProgressDialog dialog = ProgressDialog
        .show(this, null, getString(R.string.wait), true);
    BackgroundExecutor.execute(new BackgroundTask(this) {
      @Override
      public void run() {
        Map<String, String> data = new HashMap<String, String>();
        data.put("name", nameField.getText().toString());
        try {
          ApiResponse response = HttpTask.post(ApiUrls.LEGACY_ACCOUNT_NAME, data);
          if (!response.isSuccess()) {
            fail(response.getMessage());
            return;
          }

          User user = JsonUtil.parse(JsonMode.API, response.getData(),
              User.class);
          UserSession.instance.setUser(user);
          succeed();
        } catch (Exception e) {
          Logger.error(e);
          fail();
        }
      }

      @Override
      protected void onResult(int code, Object result) {
        dialog.dismiss();
        switch (code) {
          case 0:
            AccountEditProfileActivity.this.setResult(Activity.RESULT_OK);
            AccountEditProfileActivity.this.finish();
            break;
          default:
            super.onResult(code, result);
            break;
        }

      }
    });
  }
}
