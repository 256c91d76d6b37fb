/*
 * Shows a file from the view model's viewer state either as rendered markdown or as plain
 * monospace source, with buttons to save it to Downloads and to share the local copy.
 * MarkdownScreen collects the viewer state and picks one body in a fixed priority: loading, then
 * error, then rendered, otherwise source. Rendering is handed to MarkdownBody, which builds a
 * Markwon instance coloured from the current theme and pushes the text into a classic TextView.
 * Saving goes through the view model with a result callback that flashes a message, and sharing
 * hands the local file to other apps through a FileProvider content URI.
 */
package pro.zalvidor.claudectl.ui.screens.markdown

import android.content.Intent
import android.widget.TextView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.noties.markwon.Markwon
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin
import io.noties.markwon.ext.tables.TablePlugin
import io.noties.markwon.ext.tasklist.TaskListPlugin
import io.noties.markwon.image.ImagesPlugin
import io.noties.markwon.linkify.LinkifyPlugin
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.files.CodeHighlightPlugin
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.ui.common.SegmentedRow
import pro.zalvidor.claudectl.ui.theme.MonoText
import pro.zalvidor.claudectl.ui.theme.extendedColors

/**
 * Markdown Viewer — toggle Render / Source over a monospace fallback,
 * Download to Downloads and share of the local file. "Render" shows a
 * Markwon-rendered .md document.
 */
@Composable
fun MarkdownScreen(viewModel: AppViewModel) {
    // Collection pauses while the lifecycle is below STARTED, and each new viewer state recomposes
    // the screen.
    val state by viewModel.viewer.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Resolved here because stringResource cannot be called inside the onClick callback; passing
    // "%s" keeps a placeholder in the result, which is later filled with the file name via format.
    val snackSavedFmt = stringResource(R.string.files_download_done, "%s")
    // An empty argument gives the failure text with nothing filled in.
    val snackFailed = stringResource(R.string.files_download_failed, "")

    Column(Modifier.fillMaxSize()) {
        // The two options are true for Render and false for Source, and picking one calls
        // setRenderMode.
        SegmentedRow(
            listOf(true, false),
            state.renderMode,
            { render -> stringResource(if (render) R.string.md_render else R.string.md_source) },
            viewModel::setRenderMode,
            Modifier.padding(horizontal = 13.dp, vertical = 10.dp),
        )

        // Branches are tested in order, so loading hides any error and an error hides the content.
        when {
            state.loading -> Column(
                Modifier.weight(1f).fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) { CircularProgressIndicator() }

            state.error != null -> {
                val code = state.error
                // The NOT_CONNECTED code maps to a localized message, and any other error string
                // is shown as is; the !! is needed because the null check was made on state.error,
                // not on the local code.
                val msg = if (code == AppViewModel.NOT_CONNECTED) stringResource(R.string.files_no_connection)
                else code!!
                Text(
                    text = msg,
                    modifier = Modifier.weight(1f).padding(20.dp),
                    color = extendedColors.danger,
                )
            }

            // Render mode falls back to the source branch when tooLargeToRender is set.
            state.renderMode && !state.tooLargeToRender -> {
                MarkdownBody(
                    markdown = state.markdown,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                )
            }

            else -> {
                // The source view has its own scroll state, separate from the rendered view's.
                Text(
                    text = state.markdown,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    style = MonoText.medium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 13.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // ok in the callback picks between the formatted saved message and the failure
            // message, and either is shown through flash.
            Button(
                onClick = {
                    viewModel.saveViewerToDownloads { ok ->
                        val msg = if (ok) snackSavedFmt.format(state.fileName) else snackFailed
                        viewModel.flash(msg)
                    }
                },
                modifier = Modifier.weight(1f).height(48.dp),
            ) {
                androidx.compose.material3.Icon(Icons.Default.ArrowDownward, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.md_save_downloads))
            }
            OutlinedButton(
                onClick = {
                    val file = state.localFile
                    if (file != null) {
                        // The authority is the package name plus ".fileprovider", which must match
                        // the app's declared provider; FileProvider throws
                        // IllegalArgumentException for a file outside its configured paths.
                        val uri = FileProvider.getUriForFile(
                            context, "${context.packageName}.fileprovider", file,
                        )
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/markdown"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            // Without this flag the receiving app could not read the content URI.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        // Passing null as the chooser title leaves the system's default title.
                        context.startActivity(
                            Intent.createChooser(intent, null)
                        )
                    }
                },
                modifier = Modifier.width(56.dp).height(48.dp),
                contentPadding = PaddingValues(0.dp),
            ) {
                androidx.compose.material3.Icon(Icons.Default.Share, "png", modifier = Modifier.size(16.dp))
            }
        }
    }
}

/**
 * Renders markdown into a scrolling TextView through Markwon, with tables, strikethrough, task
 * lists, auto-links, images and theme-coloured code highlighting.
 */
@Composable
private fun MarkdownBody(
    markdown: String,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scheme = MaterialTheme.colorScheme
    val extended = extendedColors

    // The builder runs again only when the colour scheme changes; the extended colours are read at
    // that moment, so a change to them alone does not rebuild it.
    val markwon = remember(scheme) {
        Markwon.builder(context)
            .usePlugin(TablePlugin.create(context))
            .usePlugin(StrikethroughPlugin.create())
            .usePlugin(TaskListPlugin.create(context))
            .usePlugin(LinkifyPlugin.create())
            .usePlugin(ImagesPlugin.create())
            // Code block highlighting with colours taken from the current theme.
            .usePlugin(
                CodeHighlightPlugin(
                    CodeHighlightPlugin.Colors(
                        keyword = scheme.primary.toArgb(),
                        string = extended.terminal.color(2).toArgb(),
                        number = extended.terminal.color(3).toArgb(),
                        comment = extended.muted.toArgb(),
                        type = scheme.secondary.toArgb(),
                        plain = scheme.onSurface.toArgb(),
                    )
                )
            )
            .build()
    }

    // factory creates the TextView once, and update runs on later recompositions, reapplying the
    // colours and replacing the rendered markdown.
    AndroidView(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 4.dp),
        factory = { ctx ->
            TextView(ctx).apply {
                setTextColor(scheme.onSurface.toArgb())
                setLinkTextColor(scheme.primary.toArgb())
                // The float setter takes sp, so the text follows the user's font scale; line
                // spacing is 1.35 times the normal height.
                textSize = 14f
                setLineSpacing(0f, 1.35f)
            }
        },
        update = { view ->
            view.setTextColor(scheme.onSurface.toArgb())
            view.setLinkTextColor(scheme.primary.toArgb())
            markwon.setMarkdown(view, markdown)
        },
    )
}
