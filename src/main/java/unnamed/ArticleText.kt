/*
 * Returns the text found by textFirst("article") among a node's children, throwing
 * NullPointerException when that lookup yields null.
 */
package unnamed

import org.w3c.dom.Node
import util.Util.textFirst

object ArticleText: (Node)->String{
    override fun invoke(it: Node) = it.childNodes.textFirst("article")!!

}
