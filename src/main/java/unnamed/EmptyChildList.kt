/*
 * Document-to-list function that ignores its input and yields an empty node list.
 */
package unnamed

import org.w3c.dom.Document
import org.w3c.dom.Node

object EmptyChildList : (Document) -> List<Node> {
    override fun invoke(it: Document) = listOf<Node>()
}
