/*
 * Runs the given DNS test, then clears the testing flag even if it throws.
 */
package swiss.cybetower.connect.desktop.ui

internal suspend fun testDns(
    onTestDns: suspend () -> Unit,
    setTestingDns: (Boolean) -> Unit,
) {
    try {
        onTestDns()
    } finally {
        setTestingDns(false)
    }
}
