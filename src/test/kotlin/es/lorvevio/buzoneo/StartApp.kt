/*
 * Renders the real MainActivity under Robolectric and prints every text and typed value in the
 * semantics tree, one node per line.
 */
package es.lorvevio.buzoneo

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import es.lorvevio.buzoneo.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start, not a test: creates the real Application and MainActivity under Robolectric
 * and prints the text the screen shows. The plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        val texts = SemanticsMatcher("has text") {
            SemanticsProperties.Text in it.config || SemanticsProperties.EditableText in it.config
        }
        // The unmerged tree keeps each Text inside a button or field as its own node instead of
        // folding it into its parent.
        rule.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            val label = node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ")
            val typed = node.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
            // Empty parts are dropped before joining, so a field labelled Nota holding hola prints
            // "Nota: hola" and a plain text prints alone.
            println(listOf(label, typed).filter { it.isNotEmpty() }.joinToString(": "))
        }
    }
}
