/*
 * Checks that a file is a readable OLE2 Excel file and opens it as an HSSF workbook; getWorkbook
 * runs that check first, so both methods throw IllegalArgumentException for an unsuitable file and
 * UncheckedIOException when reading fails.
 */
package org.bradetia.util.poi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.usermodel.Workbook;

/** Opens Excel 97-2003 (.xls, HSSF) workbooks. */
public final class POIHelper
{
    private POIHelper()
    {
    }

    /** The file itself when it is a readable Excel 97-2003 (OLE2) file; IllegalArgumentException otherwise. */
    public static File verifyExcelFile(File file)
    {
        if (file == null || !file.isFile() || !file.canRead())
        {
            throw new IllegalArgumentException("excel file not found or not readable: " + file);
        }
        try
        {
            // The type is decided from the file's leading bytes, not its name, so an OOXML (.xlsx)
            // file is rejected even if named .xls.
            if (FileMagic.valueOf(file) != FileMagic.OLE2)
            {
                throw new IllegalArgumentException("not an Excel 97-2003 (.xls) file: " + file);
            }
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException("cannot read " + file, ex);
        }
        return file;
    }

    public static Workbook getWorkbook(File file)
    {
        try (InputStream in = new FileInputStream(verifyExcelFile(file)))
        {
            // The workbook is read fully from the stream, which try-with-resources closes
            // afterwards; the caller owns the returned workbook.
            return new HSSFWorkbook(in);
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException("cannot read workbook " + file, ex);
        }
    }
}
