package com.melbevan.fdt.application.core.Signal;

import com.melbevan.dsp.domain.vehicle.data.module.did.DidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.EnumeratedDidParameter;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubFieldUtils {
    private static final Logger LOG = LoggerFactory.getLogger(SubFieldUtils.class);

    private SubFieldUtils() {
    }

    /**
     * Hack to figure out variable length signals
     *
     * Identifies variable length signals, which may appear as single bits (e.g. on or off) but are actually Bytes in length.
     *
     * @param subfield
     * @return true is the subfield is a single bit representation of a variable length signal
     */
    public static boolean isVariableLength(Subfield subfield)
    {
        // Only a single-bit subfield can count as variable length, and wider subfields always
        // return false.
        boolean varLength = false;
        boolean fixedLength = false;
        if (subfield.getMsb() - subfield.getLsb() == 0)
        {
            if (SubFieldUtils.isVariableLength(subfield.getConverter()))
                varLength = true;
            else
                fixedLength = true;
        }

        if (varLength && fixedLength) {
            LOG.warn( "The subfield has multiple DataDefinitions with inconsistent length interpretation");
            varLength = false;
        }

        return varLength;
    }

    /**
     * Every parameter except an enumeration with exactly two members counts as variable length,
     * including null.
     */
    public static boolean isVariableLength(DidParameter didParameter)
    {
        boolean variableLength = true;

        if (didParameter instanceof EnumeratedDidParameter) {
            EnumeratedDidParameter enumParam = (EnumeratedDidParameter) didParameter;
            if (enumParam.getMembers().size() == 2)
                variableLength = false;
        }

        return variableLength;
    }


    public static long getBitSize(Subfield subfield)
    {
        // For example, msb 7 and lsb 0 give 8 bits, while a single bit that is variable length
        // reports 0.
        long bitSize = subfield.getMsb() - subfield.getLsb() + 1;

        if (bitSize == 1 && isVariableLength(subfield))
            bitSize = 0;

        return bitSize;
    }
}
