package photo.tsuyopon.pontoambient

import android.view.View
import android.widget.AdapterView

/**
 * Runs the block whenever an item is selected; clearing the selection is ignored.
 */
class SimpleItemSelectedListener(
    private val onSelected: () -> Unit
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        onSelected()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
