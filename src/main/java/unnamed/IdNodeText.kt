/*
 * Returns the text of the first child named "id", throwing NoSuchElementException when none
 * exists.
 */
package unnamed

import org.w3c.dom.Node
import util.Util.toList

object IdNodeText : (Node)-> String {
    override fun invoke(it: Node) = it.childNodes.toList().first { it.nodeName == "id" }.textContent
}
