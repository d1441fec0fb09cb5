/*
 * Node predicate that returns false for every node it receives.
 */
package unnamed

import org.w3c.dom.Node

object NodeNeverSelected: (Node)-> Boolean{
    override fun invoke(it: Node) = false
}
