package pro.zalvidor.claudectl.ui.screens.desktop
// A placeholder that lets the graph compile until the desktop screen lands in this same change.
import androidx.compose.runtime.*
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.screen.*
@Composable fun DesktopScreen(viewModel: AppViewModel) {}
internal fun pictureApply(input: Any?, w: Any?, h: Any?, viewport: MutableState<IntSize>, zoom: MutableFloatState, density: Float, pan: MutableState<Offset>, latest: State<ScreenUiState>, out: List<Trackpad.Action>) {}
