/* Stand-in for the networking library's error (see c/b/a_2.kt): HTTP code, 0 when none came. */
package c.b.e

class a_2(private val code: Int, private val detail: String) {
    /** The error detail. */
    fun c(): String = detail

    override fun toString(): String = if (code == 0) detail else "$code $detail"
}
