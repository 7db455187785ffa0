/*
 * Host part, not the app's: Robolectric's own TabHost and TabSpec shadows put the tab indicators
 * on the TabHost instead of its TabWidget and keep their own tab state. These empty shadows take
 * their place (registered in robolectric.properties), so Android's real TabHost runs.
 */
package stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class ShadowTabSpec {
    }
}
