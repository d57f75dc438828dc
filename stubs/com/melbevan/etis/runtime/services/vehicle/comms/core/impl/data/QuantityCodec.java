// Stand-in for the ETIS runtime's codec of physical quantities: a scaled value with its MDX unit.
package com.melbevan.etis.runtime.services.vehicle.comms.core.impl.data;

import com.melbevan.etis.runtime.mdx.Units;
import com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException;
import com.melbevan.etis.runtime.services.common.exceptions.DataEncodingException;
import com.melbevan.etis.runtime.utils.io.codec.AbstractCodec;
import com.melbevan.fdsp.quantity.unitspec.NoSuchUnitSpecElementException;
import com.melbevan.fdsp.quantity.unitspec.impl.UnitSpecImpl;

import java.nio.ByteBuffer;

import javax.measure.Quantity;
import javax.measure.Unit;

import tec.units.ri.quantity.Quantities;

/** Decodes a scaled value into a javax.measure Quantity in the unit of the given MDX Units. */
public class QuantityCodec<Q> extends AbstractCodec<Q> {

    private final LinearScalingCodec<Number> scalingCodec;
    private final Units units;

    @SuppressWarnings("unchecked")
    public QuantityCodec(LinearScalingCodec<?> scalingCodec, Units units) {
        this.scalingCodec = (LinearScalingCodec<Number>) scalingCodec;
        this.units = units;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<Q> getTargetClass() {
        return (Class<Q>) Quantity.class;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Q decode(ByteBuffer data) throws DataDecodingException {
        Number value = scalingCodec.decode(data);
        try {
            Unit unit = new UnitSpecImpl().getUnitFor(units).getJavaUnit();
            return (Q) Quantities.getQuantity(value, unit);
        } catch (NoSuchUnitSpecElementException e) {
            throw new DataDecodingException("No unit for " + units, e);
        }
    }

    @Override
    public void encode(Q value, ByteBuffer data) throws DataEncodingException {
        scalingCodec.encode(inUnits(value), data);
    }

    @Override
    public int getMinimumByteSize(Q value) throws DataEncodingException {
        return scalingCodec.getMinimumByteSize(inUnits(value));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Number inUnits(Q value) throws DataEncodingException {
        try {
            Unit unit = new UnitSpecImpl().getUnitFor(units).getJavaUnit();
            return ((Quantity) value).to(unit).getValue();
        } catch (NoSuchUnitSpecElementException e) {
            throw new DataEncodingException("No unit for " + units, e);
        }
    }
}
