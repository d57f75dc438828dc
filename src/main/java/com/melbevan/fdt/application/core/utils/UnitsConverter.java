package com.melbevan.fdt.application.core.utils;

import com.melbevan.dsp.domain.utilities.helpers.ServiceHelper;
import com.melbevan.etis.runtime.mdx.Units;
import com.melbevan.etis.runtime.mdx.resolver.MdxResolutionException;
import com.melbevan.fdsp.quantity.unitspec.NoSuchUnitSpecElementException;
import com.melbevan.fdsp.quantity.unitspec.UnitSpec;
import com.melbevan.fdsp.quantity.unitspec.UnitSpecSystem;
import com.melbevan.fdsp.quantity.unitspec.impl.UnitSpecImpl;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.mdx.MdxHelper;
import com.melbevan.otx.services.unit.UnitService;
import com.melbevan.otx.services.unit.exception.UnitServiceException;
import com.melbevan.otx.services.vehicle.model.MDLItem;

import javax.measure.UnconvertibleException;
import javax.measure.Unit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tec.units.ri.quantity.Quantities;

/**
 * The Class UnitsConverter
 */
public class UnitsConverter {
	private static final Logger LOG = LoggerFactory.getLogger(UnitsConverter.class);
	private com.melbevan.otx.services.vehicle.model.MDLItem mdlItem;
	private Application application;
	private Unit<?> targetUnit;
	private com.melbevan.fdsp.quantity.unitspec.Unit originalUnit;
	private String rawUnitStr;
	private Units mdxUnit;
	private Units targetMdxUnit;
	private String userUnitName;
	// true when the target is the inverse of the user's unit (fuel economy): values are inverted too
	private boolean inverseUnits;

	/**
	 * Default constructor
	 */
	private UnitsConverter() {
	}

	/**
	 * @param mdlItem
	 * @param application
	 */
	public UnitsConverter(com.melbevan.otx.services.vehicle.model.MDLItem mdlItem, Application application) {
		this.mdlItem = mdlItem;
		this.application = application;
		// Same ordering rule: originalUnit is set here before the user unit is cached.
		initialiseMdxUnit();
		updateCachedUserUnit();
	}

	/**
	 * @param rawUnitStr
	 */
	public UnitsConverter(String rawUnitStr) {
		this.rawUnitStr = rawUnitStr;
		// originalUnit must be resolved before updateCachedUserUnit, which does nothing while it
		// is null.
		getOriginalUnit(); // if raw string is provided then get the UOMUnit related to that string now.
		updateCachedUserUnit();
	}

	/**
	 * @return the original unit extracted from the passed if originalUnit == null
	 */
	public com.melbevan.fdsp.quantity.unitspec.Unit getOriginalUnit() {
		// Resolved lazily and only once; a null or blank string leaves originalUnit null.
		if (originalUnit == null && (rawUnitStr != null && !rawUnitStr.trim().isEmpty())) {
			mdxUnit = Units.get(rawUnitStr);
			originalUnit = getOriginalUnitFromMdxUnit(mdxUnit);
		}
		return originalUnit;
	}

	/**
	 * @return the targetMdxUnit
	 */
	public Units getTargetMdxUnit() {
		return targetMdxUnit;
	}

	/**
	 * @param targetMdxUnit the targetMdxUnit to set
	 */
	public void setTargetMdxUnit(Units targetMdxUnit) {
		this.targetMdxUnit = targetMdxUnit;
	}

	/**
	 * @param targetUnit the targetUnit to set
	 */
	public void setTargetUnit(Units targetUnit) {
		com.melbevan.fdsp.quantity.unitspec.Unit unit = getOriginalUnitFromMdxUnit(targetUnit);
		this.targetUnit = unit != null ? unit.getJavaUnit() : null;
	}

	/**
	 * @param sourceMdxUnit
	 * @return the original unit (com.melbevan.fdsp.quantity.unitspec.Unit) instance based on the passed mdx unit
	 */
	private com.melbevan.fdsp.quantity.unitspec.Unit getOriginalUnitFromMdxUnit(Units sourceMdxUnit) {
		// Returns null for a null or unknown MDX unit; the failure is logged at debug level only.
		com.melbevan.fdsp.quantity.unitspec.Unit unit = null;
		if (sourceMdxUnit != null) {
			UnitSpec unitSpec = new UnitSpecImpl();
			try {
				unit = unitSpec.getUnitFor(sourceMdxUnit);
			} catch (NoSuchUnitSpecElementException e) {
				LOG.debug("Problem converting units :" + sourceMdxUnit, e);
			}
		}
		return unit;
	}

	/**
	 * MDX unit is retrieved
	 */
	private void initialiseMdxUnit() {
		MdxHelper mdxHelper = Common.getMDXHelper(mdlItem.getNodeAddress(), application);
		if (mdxHelper != null) {
			try {
				mdxUnit = mdxHelper.getMdxUnits(mdlItem.getName(), mdlItem.getLsb(), mdlItem.getMsb());
			} catch (MdxResolutionException e) {
				LOG.error("UNABLE_TO_RETRIVE_MDX", e);
			}
		}
		// Runs even when retrieval failed, in which case mdxUnit and so originalUnit stay null.
		originalUnit = getOriginalUnitFromMdxUnit(mdxUnit); // original unit is retrieved from mdx Unit
	}

	/**
	 * Updates cached settings for user unit
	 */
	public void updateCachedUserUnit() {
		// Reset first, so a repeated call with no usable units leaves no stale target behind and
		// conversion becomes a pass-through.
		targetUnit = null;
		inverseUnits = false;
		com.melbevan.fdsp.quantity.unitspec.Unit userUnit = mdlItem != null ? Common.getUserUnit(mdlItem, application)
				: getCurrentUserUnitNoMDX();
		// Both units are required; otherwise targetUnit stays null and userUnitName keeps whatever
		// it held.
		if (originalUnit != null && userUnit != null) {
			userUnitName = userUnit.getDisplayName();
			targetUnit = userUnit.getJavaUnit();// Use the java unit (javax.measure.Unit) instead
			try {
				targetMdxUnit = userUnit.getMdxUnit();
			} catch (NoSuchUnitSpecElementException e) {
				LOG.info("Failed to get MDX user unit", e);
			}
			// Economy_L_100km and Economy_mi_galUS should be inverse of each other
			Unit<?> originalJavaUnit = originalUnit.getJavaUnit();
			Unit<?> L100kmUnit = UnitSpecSystem.Economy_L_100km;
			Unit<?> MiGalUsUnit = UnitSpecSystem.Economy_mi_galUS;

			// Fuel economy in these two units is reciprocal, so a plain conversion between them is
			// dimensionally impossible. The target becomes the inverse of the user unit, and
			// values are inverted as well.
			if ((targetUnit.equals(L100kmUnit) && originalJavaUnit.equals(MiGalUsUnit)) || (originalJavaUnit.equals(
				L100kmUnit) && targetUnit.equals(MiGalUsUnit))) {
				// inverseUnits tells the conversion method to take the reciprocal, e.g. 0.04 in
				// the inverse unit is reported as 1/0.04 = 25.
				targetUnit = userUnit.getJavaUnit().inverse();
				inverseUnits = true;
			}
		}
	}

	/**
	 * Get current user data unit for given MDL item without MDX information.
	 * 
	 * @return Target unit value
	 */
	@SuppressWarnings("unchecked")
	public com.melbevan.fdsp.quantity.unitspec.Unit getCurrentUserUnitNoMDX() {
		com.melbevan.fdsp.quantity.unitspec.Unit userUnit;
		com.melbevan.fdsp.quantity.unitspec.Unit originalUnit = getOriginalUnit();
		if (originalUnit != null) {
			try {
				UnitService unitService = ServiceHelper.getService(UnitService.class);
				// Depends on mdxUnit, which getOriginalUnit set above.
				userUnit = unitService.getEquivalentUserUnit(mdxUnit);
			} catch (UnitServiceException | UnconvertibleException e) {
				LOG.error("Failed to get current user unit", e);
				// Falling back to the original unit makes target equal original, so values pass
				// through unconverted.
				userUnit = originalUnit;
			}
		} else {
			userUnit = originalUnit;
		}
		return userUnit;

	}
	
	public double convertToUserUnits(double rawDouble) {
		return convertValueMdxToUserUnits(rawDouble, true);
	}

	/**
	 * @param rawDouble
	 * @param toTargetUnit
	 * @return converted double value
	 */
	public double convertValueMdxToUserUnits(double rawDouble, boolean toTargetUnit) {
		double convertedDouble = rawDouble;
		// With either unit missing, the raw value is returned unchanged.
		if (originalUnit != null && targetUnit != null) {
			if (!targetUnit.equals(originalUnit.getJavaUnit())) {
				if (toTargetUnit) {
					convertedDouble = Quantities.getQuantity(rawDouble, originalUnit.getJavaUnit()).to(targetUnit)
							.getValue().doubleValue();
					// A converted value of 0 gives Infinity here, because this is double division.
					convertedDouble = inverseUnits ? 1 / convertedDouble : convertedDouble;
				} else {
					// The reverse direction inverts before converting, mirroring the forward
					// order, so a round trip returns the input value.
					convertedDouble = Quantities.getQuantity(inverseUnits ? 1 / rawDouble : rawDouble, targetUnit).to(originalUnit.getJavaUnit())
							.getValue().doubleValue();
				}
			}
		}
		return convertedDouble;
	}

	public Unit<?> getTargetUnit() {
		return targetUnit;
	}

	/**
	 * @return the user unit (full name not abbreviation) or original unit if No user unit has been set.
	 */
	public String getUserUnitName() {
		// Names containing "Undefined" are never shown; the original unit name is used instead.
		return (userUnitName != null) && !userUnitName.contains("Undefined") ? userUnitName : getOriginalUnitName();
	}

	/**
	 * @return the user literal unit (full name not abbreviation) or original unit if No user unit has been set.
	 */
	public String getUserLiteralName() {
		return (userUnitName != null) && !userUnitName.contains("Undefined") ? userUnitName : getLiteralUnitName();
	}

	/**
	 * @return the original Unit string
	 */
	private String getOriginalUnitName() {
		if (originalUnit != null && !originalUnit.getDisplayName().contains("Undefined")) {
			return originalUnit.getDisplayName();
		}
		if (mdxUnit != null) {
			return mdxUnit.getName();
		}
		// An empty string means neither a unit spec nor an MDX unit is known.
		return "";
	}

	/**
	 * @return the original Unit literal string
	 */
	private String getLiteralUnitName() {
		String literalUnitName = "";
		if (originalUnit != null && !originalUnit.getDisplayName().contains("Undefined")) {
			literalUnitName = originalUnit.getDisplayName();
			return literalUnitName;
		}
		if (mdxUnit != null) {
			literalUnitName = mdxUnit.getLiteral(); // mdxUnit retrieved from raw string
			if (literalUnitName.contains("Undefined")) {
				// Returns a single space rather than the literal, unlike getOriginalUnitName which
				// returns an empty string.
				literalUnitName = " "; // Do not display mdx literal in case it contains Undefined
			}
		}
		return literalUnitName;
	}

	public Units getMdxUnit() {
		return mdxUnit;
	}

	public com.melbevan.otx.services.vehicle.model.MDLItem getMDLItem() {
		return mdlItem;
	}
}
