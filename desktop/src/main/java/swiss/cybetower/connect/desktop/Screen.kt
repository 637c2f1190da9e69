/*
 * The four places the window can show; Detail carries the tunnel's name.
 */
package swiss.cybetower.connect.desktop

/** Where the window is. */
sealed interface Screen {
    data object Tunnels : Screen
    data class Detail(val name: String) : Screen
    data object Shield : Screen
    data object Settings : Screen
}
