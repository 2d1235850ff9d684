/*
 * Hosts one fragment at a time in R.id.container. onCreate clears any back stack and shows the
 * fragment that FragmentFactory builds from the "fragmentname" extra, with the "arguments" bundle
 * if one is given. showFragment pushes more fragments onto the back stack, and popFragment unwinds
 * all of them. A back press goes first to a BackHandler fragment. On a root tab it takes a second
 * press within 2.5 seconds to exit; otherwise the default back behaviour applies. A result with
 * request code 0 opens the fragment named by "fn" for a given station.
 */
package com.zalrotix.seoulbus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.widget.Toast;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.fragments.base.BackHandler;
import com.zalrotix.seoulbus.fragments.base.RootTabFragment;
import com.zalrotix.seoulbus.fragments.base.RootTabMarker;
import com.zalrotix.seoulbus.fragments.factory.FragmentFactory;

public class TabContentActivity extends FragmentActivity {
  /**
   * Set by the first back press on a root tab and cleared 2500 ms later by a posted Runnable;
   * while it is true, the next root back press exits.
   */
  boolean exitPending;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tabcontent);
    Intent intent = getIntent();

    String fragmentName = intent.getStringExtra("fragmentname");
    Bundle args = intent.getBundleExtra("arguments");

    // Pop the whole back stack (flag 1: inclusive) before showing the new fragment
    FragmentManager manager = getSupportFragmentManager();
    if (manager.getBackStackEntryCount() > 0) {
      manager.popBackStack(manager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
    Fragment newFragment = FragmentFactory.create(fragmentName);

    // Arguments are attached before the transaction commits, so the fragment can read them from
    // its own lifecycle callbacks.
    if (args != null)
      newFragment.setArguments(args);
    manager.beginTransaction().replace(R.id.container, newFragment).commit();

    exitPending = false;
  }

  public void showFragment(Fragment fragment) {
    // commitAllowingStateLoss lets this run after onSaveInstanceState without throwing, at the
    // cost that the transaction may not be restored. The null back stack name means entries are
    // only found by position.
    getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        .addToBackStack(null).commitAllowingStateLoss();
  }

  public void popFragment() {
    FragmentManager manager = getSupportFragmentManager();
    // Once the activity is finishing, popping is skipped.
    if (manager.getBackStackEntryCount() > 0 && !isFinishing()) {
      // Popping entry 0 inclusively removes every pushed fragment and returns to the one that
      // onCreate placed without adding it to the back stack.
      manager.popBackStack(manager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
  }

  @Override
  public void onBackPressed() {
    try {
      Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
      // If the fragment consumes the press itself, nothing else happens.
      if (currentFragment != null && currentFragment instanceof BackHandler
          && ((BackHandler) currentFragment).handleBackPressed()) {
        return;
      }

      // The fragment counts as the exit point only when it implements both interfaces and
      // isRootTab() reports true.
      if (currentFragment instanceof RootTabMarker && currentFragment instanceof RootTabFragment
          && ((RootTabFragment) currentFragment).isRootTab()) {
        if (exitPending) {
          super.onBackPressed();
        } else {
          exitPending = true;
          Toast.makeText(this, getResources().getString(R.string.press_back_again_to_exit),
              Toast.LENGTH_SHORT).show();
          (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
              exitPending = false;
            }
          }, 2500);
        }
        return;
      }

      // For a non-root fragment, the default pops the back stack or closes the activity.
      if (!isFinishing()) {
        super.onBackPressed();
      }
    } catch (Exception e) {
      // Any exception from fragment callbacks or transactions is logged here and not rethrown.
      Log.e("TabContentActivity", "Back press handling failed", e);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case 0:
        if (resultCode == RESULT_OK) {
          Fragment fragment = FragmentFactory.create(data.getStringExtra("fn"));
          Bundle bundle = new Bundle();
          // Without a "station" extra, the created fragment is discarded and nothing is shown.
          if (data.hasExtra("station")) {
            bundle.putString("station", data.getStringExtra("station"));
            fragment.setArguments(bundle);
            showFragment(fragment);
          }
        }
        break;
      default:
        break;
    }
  }
}
