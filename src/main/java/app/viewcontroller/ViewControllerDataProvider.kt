/*
 * Shares the view controller's state with its handlers. request is the only writable member:
 * RequestParamsBuilder stores a newly created request there, and the other handlers read it for a
 * username or to attach a location.
 */
package app.viewcontroller

import android.view.View
import app.screen.BaseScreen
import app.screen.NavigationController
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.api.ApiRequest
import com.gardafen.members.sdk.api.ApiResponse
import com.gardafen.members.sdk.data.Screen

/**
 * Interface providing access to the view controller's state and dependencies
 * for its handler classes.
 */
interface ViewControllerDataProvider {
    val session: MainActivity2
    val activity: MainActivity
    val navigationState: BaseScreen
    val screenData: Screen
    val screenParams: HashMap<String, Any>
    val navigator: NavigationController
    val fieldViews: LinkedHashMap<String, View?>
    var request: ApiRequest?
    val apiResponse: ApiResponse?
}
