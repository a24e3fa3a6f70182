/*
 * Holds the navigation directions from the tool screen: one factory returns an argument-free
 * action to the user fragment, and the class cannot be instantiated.
 */
package app.cyveza.tool.video.converter;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class ToolFragmentDirections {
  private ToolFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionToolFragmentToUserFragment() {
    return new ActionOnlyNavDirections(R.id.action_toolFragment_to_userFragment);
  }
}
