package org.bradetia.util.text;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

import javax.measure.unit.UnitFormat;

/** Formats and parses measures as "number unit" with the locale's unit format, without number grouping or rounding. */
public class MeasureFormat extends java.text.Format
{
    private static final long serialVersionUID = 1L;

    private final javax.measure.MeasureFormat format;

    private MeasureFormat(javax.measure.MeasureFormat format)
    {
        this.format = format;
    }

    /** A format for the locale; a null number format stands for the locale's plain, full-precision one. */
    public static MeasureFormat getInstance(NumberFormat numberFormat, Locale locale)
    {
        // A null locale means Locale.ROOT, not the default locale, so output does not depend on
        // machine settings.
        Locale l = locale == null ? Locale.ROOT : locale;
        // A given number format is used as is, so grouping and precision are then up to the
        // caller.
        NumberFormat nf = numberFormat;
        if (nf == null)
        {
            nf = NumberFormat.getInstance(l);
            nf.setGroupingUsed(false);
            // 340 is the largest fraction digit count DecimalFormat honours for double, so a
            // double prints in full without rounding.
            nf.setMaximumFractionDigits(340);
        }
        return new MeasureFormat(javax.measure.MeasureFormat.getInstance(nf, UnitFormat.getInstance(l)));
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
    {
        return format.format(obj, toAppendTo, pos);
    }

    @Override
    public Object parseObject(String source, ParsePosition pos)
    {
        return format.parseObject(source, pos);
    }
}
