package pro.zalvidor.claudectl.ui

/**
 * The home screen's one-dialog-at-a-time rule, owned by one state holder.
 *
 * At most one dialog is on screen, the rest wait their turn in arrival order, and a dialog is
 * identified by what it asks ([asksTheSameAs]) — so the same question raised twice waits only once.
 */
class DialogQueue {
    /**
     * Set only by open. While set, it is shown ahead of everything waiting.
     */
    private var opened: AppDialog? = null
    private val waiting = ArrayDeque<AppDialog>()

    /** What the screen renders next; `null` means there's nothing to ask. */
    val current: AppDialog? get() = opened ?: waiting.firstOrNull()

    /** Whatever is waiting, oldest first. */
    val deferred: List<AppDialog> get() = waiting.toList()

    /** Put a dialog straight on screen. Waiting dialogs that ask the same question are dropped. */
    fun open(dialog: AppDialog) {
        opened = dialog
        // A dialog already opened is replaced here rather than queued.
        waiting.removeAll { it.asksTheSameAs(dialog) }
    }

    /** Line a dialog up at the back, replacing any waiting one that asks the same question. */
    fun offer(dialog: AppDialog) {
        // Removing before appending moves a repeated question to the back, holding the newer
        // dialog's data.
        waiting.removeAll { it.asksTheSameAs(dialog) }
        waiting.addLast(dialog)
    }

    /** The question on screen has been answered: show the next one, if there is one. */
    fun dismiss() {
        // An opened dialog is always the one on screen, so it goes first. Otherwise the queue head
        // was showing. An empty queue is a no-op.
        if (opened != null) opened = null else waiting.removeFirstOrNull()
    }

    /** This event is moot — close it wherever it is, on screen or waiting. */
    fun forget(predicate: (AppDialog) -> Boolean) {
        if (opened?.let(predicate) == true) opened = null
        waiting.removeAll(predicate)
    }
}

/** Permission requests for the same agent ask the same; so do any two lost-sessions notices. */
internal fun AppDialog.asksTheSameAs(other: AppDialog): Boolean = this is AppDialog.PermissionRequest &&
    other is AppDialog.PermissionRequest &&
    agent.id == other.agent.id ||
    this is AppDialog.SessionsLost && other is AppDialog.SessionsLost
