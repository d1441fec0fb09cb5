/*
 * Node-to-text function that ignores its input and always returns empty text.
 */
package unnamed

import org.w3c.dom.Node

object EmptyNodeText : (Node)-> String {
    override fun invoke(it: Node) = ""
}
