/*
 * Takes every child named "picture", rewrites each through PictureUrlSuffix, and joins the results
 * with ";".
 */
package unnamed

import org.w3c.dom.Node
import util.Util.toList

object PictureLinks: (Node)-> String{
    override fun invoke(it: Node) = it.childNodes.toList().filter { it.nodeName == "picture" }.joinToString(separator = ";", transform = PictureUrlSuffix)
}
