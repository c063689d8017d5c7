package com.mivilin.freelink

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import org.junit.Test

/**
 * The start: Robolectric, as Android would, creates FreeLinkApp from the manifest and starts the
 * launcher activity; this prints the texts that the screen shows. It asserts nothing, so it stays
 * out of the default test run: `mvn -q test -Dtest=LaunchApp`.
 */
class LaunchApp : AppTest() {
    @Test fun start() {
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.children.flatMap(::texts)
        println("${app.javaClass.simpleName} started; the screen shows:")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
    }
}
