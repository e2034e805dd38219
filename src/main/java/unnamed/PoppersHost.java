package unnamed;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obnezo.poppers.sdk.data.PoppersAppDescriptor;

public interface PoppersHost {

  @Nullable
  PlaceholderManager getResultHandler();

  boolean startApp(@NonNull PoppersAppDescriptor descriptor);

  /** 
   * @return null if you do not have/support the chrome client.
   */
  @Nullable WebChromeClientHolder getChromeClientHolder();

}
