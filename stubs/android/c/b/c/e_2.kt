/* Stand-in for the networking library's request priority (see c/b/a_2.kt). */
package c.b.c

enum class e_2 {
    MEDIUM
}
