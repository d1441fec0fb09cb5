package unnamed

import org.apache.poi.ss.usermodel.Cell
import util.Util.remove

// Turns the volume text of a cell into a range; open-ended descriptions get fixed bounds
object VolumeCellMapper: (Int, Cell)-> Pair<Int, String>{
    /**
     * After stripping "куб.м", spaces and dots, text with "до" becomes "0-23" and text with
     * "больше" becomes a range capped at 9007199254740991.
     */
    override fun invoke(i: Int, it: Cell) = Pair(i + 1, it.stringCellValue.remove("куб.м", " ", ".").let{
        when{
            it.contains("до") -> "0-23"
            it.contains("больше") -> "65,1-9007199254740991"
            else -> it
        }
    })
}
