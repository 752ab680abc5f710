/*
 * Orders conflict file responses by their path, so conflicted files can be sorted by path.
 */
package com.altatix.vcs

import com.altatix.client.response.vcs.VcsConflictFileResponse

import java.util.Comparator

/** Orders [VcsConflictFileResponse] entries by their path. */
internal class ConflictPathComparator : Comparator<VcsConflictFileResponse> {
    /**
     * Uses the path's natural ordering; compareValues ranks a null path before any non-null one.
     */
    override fun compare(a: VcsConflictFileResponse, b: VcsConflictFileResponse): Int = compareValues(a.path, b.path)
}
