package pro.zalvidor.claudectl.domain

import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel

// A workspace: a named directory under a profile, with its own auto-approve level and model.
data class Workspace(
    val id: String,
    val profileId: String,
    val name: String,
    val path: String,
    val autoApproveLevel: AutoApproveLevel = AutoApproveLevel.OFF,
    val model: String = DEFAULT_MODEL,
    val hash: String,
) {
    /**
     * DEFAULT_MODEL equals the model parameter's default. The constructor never checks model
     * against KNOWN_MODELS.
     */
    companion object {
        // Fallback model id for a fresh workspace.
        const val DEFAULT_MODEL = "sonnet"

        // Model aliases offered for selection.
        val KNOWN_MODELS = listOf("haiku", "sonnet", "opus", "fable")
    }
}
