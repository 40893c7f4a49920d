/*
 * Home pages with display titles; every page's parent, HUB included, is HUB.
 */
package at.solmerel.gschichtl.ui

enum class HomePage(val title: String) {
    HUB("GSCHICHTL!"),
    JOIN("Spiel beitreten"),
    CREATE("Neuer Stammtisch");

    val parent: HomePage get() = HUB
}
