/*
 * Collects children named image_link or additional_image_link in document order, applies
 * remove("\n") and trim to each text, then joins them with ";".
 */
package unnamed

import org.w3c.dom.Node
import util.Util.remove
import util.Util.toList

object ImageLinkText : (Node) -> String {
    override fun invoke(it: Node) =
            it.childNodes.toList().filter { it.nodeName == "additional_image_link" || it.nodeName == "image_link" }.map { it.textContent.remove("\n").trim() }.joinToString(";")
}
