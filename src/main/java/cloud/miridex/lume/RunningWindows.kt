package cloud.miridex.lume

import org.json.JSONObject

/** Lit `GET /api/v1/apps/running` : `windows[{hwnd, title, process_name, pid, minimized}]`. */
internal fun parseRunningWindows(json: JSONObject): List<RunningApp> {
    val windows = json.optJSONArray("windows") ?: return emptyList()
    // Entries that are not objects are skipped.
    return (0 until windows.length()).mapNotNull { i ->
        val w = windows.optJSONObject(i) ?: return@mapNotNull null
        RunningApp(
            hwnd = w.optLong("hwnd"),
            title = w.optString("title"),
            processName = w.optString("process_name"),
            pid = w.optInt("pid"),
            minimized = w.optBoolean("minimized"),
        )
    }
}
