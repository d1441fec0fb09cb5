/*
 * Pairs a cell's string value with its index plus nine, so index 0 becomes 9.
 */
package unnamed

import org.apache.poi.ss.usermodel.Cell

object SpecsListCellMapper : (Int, Cell) -> Pair<Int, String>{
    override fun invoke(i: Int, it: Cell) = Pair(i + 9, it.stringCellValue)
}
