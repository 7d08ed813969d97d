package config

import org.json.JSONObject

/** The toolbar's buttons in order, as the keyboard's toolbar config lists them. */
class ToolbarState(val buttons: List<Button>) {
    class Button(val buttonName: String, val enabled: Boolean)

    companion object {
        /** Parses {"buttons": [{"name": ..., "enabled": ...}]}; a button is enabled unless it says not. */
        fun parse(config: String): ToolbarState {
            val array = JSONObject(config).getJSONArray("buttons")
            return ToolbarState((0 until array.length()).map {
                val item = array.getJSONObject(it)
                Button(item.getString("name"), item.optBoolean("enabled", true))
            })
        }
    }
}
