// Stand-in for a view matcher.
package matching

import android.view.View

fun interface ViewMatcher {
    fun matches(view: View): Boolean
}
