package app.rows

import app.items.ProviderItem
import app.screen.BaseScreen
import org.json.JSONObject

/** A care-team member or provider row of a profile list, built from an entry's "cell_data". */
class ProfileListItem(title: String, subtitle: String, data: JSONObject, screen: BaseScreen) :
    ProviderItem(title, subtitle, data, screen)
