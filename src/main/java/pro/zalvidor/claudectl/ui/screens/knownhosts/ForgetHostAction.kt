/*
 * Callable that forgets one host's key, then flashes a removal message.
 */
package pro.zalvidor.claudectl.ui.screens.knownhosts

import pro.zalvidor.claudectl.domain.KnownHost
import pro.zalvidor.claudectl.ui.AppViewModel

internal class ForgetHostAction(
    private val viewModel: AppViewModel,
    private val host: KnownHost,
    private val removedTemplate: String,
) : () -> Unit {

    override fun invoke() {
        viewModel.forgetHostKey(host)
        // The template's %s placeholder gets hostPort, and the formatting happens only when the
        // action is invoked.
        viewModel.flash(java.lang.String.format(removedTemplate, host.hostPort))
    }
}
