/* Stand-in for the networking library's string listener (see c/b/a_2.kt). */
package c.b.g

interface p {
    /** A failed request. */
    fun a(error: c.b.e.a_2)

    /** The body of a 2xx reply. */
    fun b(sRresponse: String)
}
