/*
 * Static factory for navigation from the browser screen: it returns an argument-free action that
 * moves to the tool destination.
 */
package app.cyveza.tool.video.converter;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class BrowserFragmentDirections {
  private BrowserFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionBrowserFragmentToToolFragment() {
    return new ActionOnlyNavDirections(R.id.action_browserFragment_to_toolFragment);
  }
}
