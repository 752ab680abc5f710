/*
 * Maps an optional remote URL to VcsAccess; Default always yields null.
 */
package app.vcs

import com.altatix.vcs.VcsAccess

fun interface VcsAccessProvider {
    fun access(remoteUrl: String?): VcsAccess?

    companion object {
        val Default = VcsAccessProvider { null }
    }
}
