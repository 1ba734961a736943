/*
 * Tints each row of a SimpleAdapter list by the "ItemType" entry of that row's data map, so sent,
 * received, error, remark and communication entries look different. SimpleAdapter binds each row
 * first, and then a translucent background is applied.
 */
package dfr.activeclutch.controls

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.SimpleAdapter

class SpecialAdapter(context: Context?, private val mDataList: List<Map<String, *>>, resource: Int, from: Array<String>?, to: IntArray?) : SimpleAdapter(context, mDataList, resource, from, to) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        // A row whose ItemType matches none of the constants keeps 0, which is a fully transparent
        // colour.
        var color:Int=0
        if (mDataList[position]["ItemType"] == TYPE_SEND) {
            //设置条目的背景颜色
            color=Color.GREEN
        } else if (mDataList[position]["ItemType"] == TYPE_RECEIVE) {
            color=Color.YELLOW
        } else if (mDataList[position]["ItemType"] == TYPE_ERROR) {
            color=Color.RED
        }else if (mDataList[position]["ItemType"] == TYPE_REMARK) {
            color=Color.LTGRAY
        }else if (mDataList[position]["ItemType"] == TYPE_COMMUNICATE) {
            color=Color.MAGENTA
        }
        view.setBackgroundColor(color)
        // Alpha 75 out of 255 leaves the tint about 30% opaque over whatever lies behind the row.
        view.background.alpha = 75
        return view
    }

    companion object {
        const val TYPE_SEND: Int = 0
        const val TYPE_RECEIVE: Int = 1
        const val TYPE_ERROR: Int = 2
        const val TYPE_REMARK: Int = 3
        const val TYPE_COMMUNICATE:Int=4
    }
}
