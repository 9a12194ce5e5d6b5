package org.bradetia.component.formula.compiler;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;

/** Reads the values of Excel cells as Java objects. */
public final class ExcelToolsHelper
{
    private ExcelToolsHelper()
    {
    }

    /**
     * The value of the cell: String, Boolean, java.util.Date (date formatted numbers), Long (whole numbers) or
     * Double; formulas give their cached result; null for a missing, blank or error cell.
     */
    public static Object getCellValue(Cell cell)
    {
        if (cell == null)
        {
            return null;
        }
        // A formula cell is read by the type of its cached result, so the formula is not evaluated
        // here.
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type)
        {
            case STRING:
                return cell.getStringCellValue();
            case BOOLEAN:
                return cell.getBooleanCellValue();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell))
                {
                    return cell.getDateCellValue();
                }
                double d = cell.getNumericCellValue();
                // Whole numbers below 1e15 in magnitude become Long, e.g. 3.0 gives 3L, while 2.5
                // and 1e15 stay Double. Within this bound a double holds whole numbers exactly, so
                // the cast to long loses nothing. NaN fails the rint test and infinities are
                // excluded explicitly.
                return d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
            default:
                return null;
        }
    }
}
