/*
 * Sends an admin review decision with a note for one numeric id.
 */
package com.drarilix.writer

private class ReviewAction(
    private val viewModel: WriterViewModel,
    private val id: Int,
    private val approve: Boolean,
    private val note: String
) {
    /**
     * True sends "approve", false sends "reject"; returns true once the call completes.
     */
    suspend operator fun invoke() = viewModel.api.adminReview(id, if (approve) "approve" else "reject", note).let { true }
}
