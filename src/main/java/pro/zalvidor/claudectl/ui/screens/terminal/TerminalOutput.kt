/*
 * Renders a TerminalScreen's rows as a lazily laid-out, selectable monospace list inside one
 * horizontal scroll, turning each row's attribute spans into styled text. TerminalOutput keeps a
 * lazy list state, and a derived atBottom flag read from it drives two things: auto-follow when
 * output arrives and the visibility of a jump-to-bottom button. Each row's text comes from
 * toAnnotatedString, which maps every span's CharAttributes to a SpanStyle through toSpanStyle
 * using the palette's colors.
 */
package pro.zalvidor.claudectl.ui.screens.terminal

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import pro.zalvidor.claudectl.terminal.CharAttributes
import pro.zalvidor.claudectl.terminal.TerminalRow
import pro.zalvidor.claudectl.terminal.TerminalScreen
import pro.zalvidor.claudectl.ui.theme.TerminalPalette

/**
 * The scrollable terminal output: a horizontally scrollable rendering of the screen's rows with
 * ANSI color/attribute support, text selection, and a jump-to-bottom button shown when the list
 * is not following the tail.
 */
@Composable
fun TerminalOutput(
    screen: TerminalScreen,
    palette: TerminalPalette,
    fontSizeSp: Int,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    // One scroll state for the whole column, so all rows shift sideways together rather than each
    // row scrolling on its own.
    val horizontalScroll = rememberScrollState()
    val scope = rememberCoroutineScope()

    // Following the tail means the last rendered row is at (or near) the end of the list. Computed
    // lazily so it updates as the user scrolls, not only when the row count changes.
    val atBottom by remember {
        derivedStateOf {
            val info = listState.layoutInfo
            // A margin of two items counts as the bottom: with 50 items, a last visible index of
            // 48 or 49 both qualify. With no visible items, as when the list is empty or not yet
            // laid out, the result is true, so the first output is followed.
            info.visibleItemsInfo.lastOrNull()?.let { it.index >= info.totalItemsCount - 2 } ?: true
        }
    }

    val rows = screen.rows
    val lastRow = rows.lastOrNull()

    // Auto-follow only while the user is already at the bottom, so scrolling up isn't yanked down
    // by new output.
    LaunchedEffect(lastRow?.id, rows.size) {
        // Keying on both the last row's id and the row count reruns this when a row is appended or
        // the tail row is replaced. The check reads screen.rows afresh, and scrollToItem jumps
        // without animation.
        if (screen.rows.isNotEmpty() && atBottom) {
            listState.scrollToItem(screen.rows.lastIndex)
        }
    }

    Box(modifier = modifier.background(palette.background), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .horizontalScroll(horizontalScroll),
        ) {
            SelectionContainer {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    state = listState,
                ) {
                    // Stable keys let the LazyColumn keep item identity across updates, so row ids
                    // must be unique within rows. softWrap is off so long lines extend into the
                    // horizontal scroll instead of wrapping.
                    items(screen.rows, key = { it.id }) { row ->
                        Text(
                            text = row.toAnnotatedString(palette),
                            fontFamily = FontFamily.Monospace,
                            fontSize = fontSizeSp.sp,
                            softWrap = false,
                        )
                    }
                }
            }
        }

        // The button stays hidden on an empty screen, because lastIndex would be -1 there and the
        // scroll target would be invalid.
        AnimatedVisibility(
            visible = !atBottom && screen.rows.isNotEmpty(),
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(12.dp),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            SmallFloatingActionButton(
                onClick = { scope.launch { listState.animateScrollToItem(screen.rows.lastIndex) } },
                containerColor = MaterialTheme.colorScheme.primaryContainer,
            ) {
                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Scroll to bottom")
            }
        }
    }
}

/** Builds a styled AnnotatedString for one terminal row, resolving theme-aware colors. */
internal fun TerminalRow.toAnnotatedString(palette: TerminalPalette): AnnotatedString = buildAnnotatedString {
    // An empty row still gets one space so its line keeps a full text height instead of
    // collapsing.
    if (spans.isEmpty()) {
        append(" ")
        return@buildAnnotatedString
    }
    for (span in spans) {
        val style = span.attributes.toSpanStyle(palette)
        withStyle(style) {
            append(span.text)
        }
    }
}

private fun CharAttributes.toSpanStyle(palette: TerminalPalette): SpanStyle {
    var fg: Color = when {
        // A 24-bit RGB value takes precedence over an indexed color and is made opaque, so
        // 0x336699 becomes 0xFF336699.
        foregroundRgb != CharAttributes.NO_RGB -> Color(0xFF000000.toInt() or foregroundRgb)
        foreground != CharAttributes.DEFAULT -> palette.color(foreground)
        else -> palette.foreground
    }
    // A default background stays Unspecified, so the Box's palette background shows through.
    var bg: Color = when {
        backgroundRgb != CharAttributes.NO_RGB -> Color(0xFF000000.toInt() or backgroundRgb)
        background != CharAttributes.DEFAULT -> palette.color(background)
        else -> Color.Unspecified
    }
    // For inverse, the old foreground becomes the background. When there was no explicit
    // background, the palette background becomes the new foreground so text stays readable.
    if (inverse) {
        val tmp = fg
        fg = if (bg == Color.Unspecified) palette.background else bg
        bg = tmp
    }
    // Dim is applied after the inverse swap, so it fades whichever color ended up as the
    // foreground.
    if (dim) fg = fg.copy(alpha = 0.65f)
    // Hidden text is drawn in its own background color, which replaces any dimmed alpha. The
    // characters remain selectable.
    if (hidden) fg = if (bg == Color.Unspecified) palette.background else bg
    return SpanStyle(
        color = fg,
        background = bg,
        fontWeight = if (bold) FontWeight.Bold else null,
        fontStyle = if (italic) FontStyle.Italic else null,
        textDecoration = when {
            // When both underline and strikethrough are set, the two are combined into a single
            // decoration.
            underline && strikethrough -> TextDecoration.combine(listOf(TextDecoration.Underline, TextDecoration.LineThrough))
            underline -> TextDecoration.Underline
            strikethrough -> TextDecoration.LineThrough
            else -> null
        },
    )
}
