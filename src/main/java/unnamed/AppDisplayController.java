/*
 * Routes an app descriptor to one of two surfaces, a drawer or a window dialog, and acts as the
 * PoppersHost that both surfaces are given. The constructor restores the drawer's open flag and
 * its last descriptor from a saved Bundle. It then builds a drawer controller only when a drawer
 * layout is supplied, and locks the drawer until a descriptor is known. startApp later either
 * swaps the descriptor in and opens the drawer, or hands the descriptor to PoppersWindowDialog.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.obnezo.poppers.sdk.data.PoppersAppDescriptor;
import com.obnezo.poppers.sdk.data.PoppersTarget;
import com.obnezo.poppers.sdk.ui.PoppersDrawerLayout;

/**
 * Displays apps either in the drawer or in a window dialog.
 */

public class AppDisplayController implements PoppersHost {
  public final FragmentManager fragmentManager;
  public final WebChromeClientHolder chromeClientHolder;
  public final PoppersDrawerController drawer;
  private final PlaceholderManager placeholderManager;
  /**
   * Descriptor currently shown in the drawer. It is restored from saved state and replaced by
   * startApp only for DRAWER targets, so window apps never change it.
   */
  public PoppersAppDescriptor appDescriptor;

  public AppDisplayController(FragmentManager fragmentManager, PoppersDrawerLayout drawerLayout, WebChromeClientHolder chromeClientHolder, PlaceholderManager placeholderManager, Bundle savedInstanceState) {

    if (fragmentManager == null) {
      throw new RuntimeException("fragmentManager must be provided");
    }
    this.fragmentManager = fragmentManager;
    this.chromeClientHolder = chromeClientHolder;
    this.placeholderManager = placeholderManager;

    boolean drawerOpen = false;

    // With no saved state the drawer starts closed and appDescriptor stays null, which makes the
    // code below lock the drawer.
    if (savedInstanceState != null) {
      drawerOpen = savedInstanceState.getBoolean("key_drawer_opened", false);
      appDescriptor = savedInstanceState.getParcelable("key_drawer_app_descriptor");

      PoppersAppDescriptor dialogAppDescr = savedInstanceState.getParcelable("key_dialog_app_descriptor");
      boolean dialogOpen = savedInstanceState.getBoolean("key_dialog_opened", false);
    }

    if (drawerLayout != null) {
      drawer = new PoppersDrawerController(drawerLayout, fragmentManager, this, drawerOpen);
      if (appDescriptor != null) {
        drawer.updateDescriptor(appDescriptor);
      } else {
        drawer.lockDrawer();
      }
    } else {
      drawer = null;
    }
  }

  /**
   * Start an app on the UI
   */
  @Override
  @UiThread
  public final boolean startApp(@NonNull PoppersAppDescriptor appDescriptor) {
    boolean created = false;
    PoppersTarget target = appDescriptor.target;
    // Descriptors with no target or an empty conversation id are rejected with false. A DRAWER
    // target also returns false when no drawer layout was supplied. For WINDOW the result is
    // whatever PoppersWindowDialog.show reports.
    if (target != null && !TextUtils.isEmpty(appDescriptor.conversationId)) {
      switch (target) {
        case DRAWER:
          if (drawer == null) break;
          this.appDescriptor = appDescriptor;
          drawer.updateDescriptor(appDescriptor);
          drawer.openDrawer();
          created = true;
          break;
        case WINDOW:
          created = PoppersWindowDialog.show(appDescriptor, fragmentManager, this);
          break;
        default:
          break;
      }
    }
    return created;
  }

  @Override
  @Nullable
  public final PlaceholderManager getResultHandler() {
    return placeholderManager;
  }

  @Override
  @Nullable
  public final WebChromeClientHolder getChromeClientHolder() {
    return chromeClientHolder;
  }
}
