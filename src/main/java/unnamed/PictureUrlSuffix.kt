package unnamed

import org.w3c.dom.Node

// Appends a ".jpg" ending to the link, as a new query parameter if it already has a query
object PictureUrlSuffix: (Node)-> CharSequence{
    /**
     * For example, "a?x=1" becomes "a?x=1&.jpg" and "a" becomes "a?.jpg".
     */
    override fun invoke(it: Node) = with(it.textContent){if(contains('?')) this + "&.jpg" else this + "?.jpg"}
}
