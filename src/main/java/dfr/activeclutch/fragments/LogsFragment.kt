/*
 * Shows MainActivity.instance.mLogsDataList as a list, with each entry's "ItemTitle" and
 * "ItemText" values bound to the matching text views through SpecialAdapter. onCreateView sets
 * mmLogsList, and resetBaseParam then rebinds it to the current data.
 */
package dfr.activeclutch.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import dfr.activeclutch.MainActivity
import dfr.activeclutch.R
import dfr.activeclutch.controls.SpecialAdapter

class LogsFragment : Fragment() {
    /**
     * Set only in onCreateView, so reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mmLogsList: ListView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.logs_view, container, false)

        mmLogsList = view.findViewById(R.id.logs_listView)

        val logsAdapter = SpecialAdapter(
            MainActivity.instance, MainActivity.instance.mLogsDataList, R.layout.log_listitem,
            arrayOf("ItemTitle", "ItemText"), intArrayOf(R.id.ItemTitle, R.id.ItemText)
        )

        mmLogsList.adapter = logsAdapter

        return view
    }

    fun resetBaseParam() {
        // isAtLeast(INITIALIZED) holds in every state except DESTROYED, so this returns whenever
        // no view exists in a live fragment.
        if (view == null && this.lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED)) return
        // The list field is read again here, so the new adapter shows whatever mLogsDataList
        // refers to now.
        val logsAdapter = SpecialAdapter(
            MainActivity.instance, MainActivity.instance.mLogsDataList, R.layout.log_listitem,
            arrayOf("ItemTitle", "ItemText"), intArrayOf(R.id.ItemTitle, R.id.ItemText)
        )
        mmLogsList.adapter = logsAdapter
    }
}
