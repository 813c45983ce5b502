package com.wm.app.b2b.server.lic;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.LicenseManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;

/**
 * 
 *  The component name is "LicenseInfo".
 *
 */
public final class LicenseComponentInfo implements ComponentInfo {
	public static final String LICENSEINFO = "LicenseInfo";
	public static final String PRICEUNIT = "PriceUnit";
	public static final String PRICEQUANTITY = "PriceQuantity";
	public static final String TYPEOFINSTALLATION = "TypeOfInstallation";
	public static final String LICENSETYPE = "LicenseType";
	public static final String EXTENDEDRIGHTS = "ExtendedRights";
	public static final String LICENSEVERSION = "LicenseVersion";
	public static final String METERING = "Metering";

	
	private boolean isLicenseInfoComponentPresent = false;
	private IData licCompInfo;
	private String priceUnit;

	/**
	 * constructor.
	 */
	public LicenseComponentInfo() {
		init();
	}
	/*
	 * init method.
	 */
	public void init() {
		isLicenseInfoComponentPresent = false;
		licCompInfo = null;
		priceUnit = null;
	}
	/**
	 * returns true if LicenseInfo is present.
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#isComponentPresent()
	 */
	public boolean isComponentPresent() {
		return isLicenseInfoComponentPresent;
	}
	/**
	 * calls init method
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#clearComponentInfo()
	 */
	public void clearComponentInfo() {
		init();
	}
	/**
	 * returns Component Name.
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#getComponentName()
	 */
	public String getComponentName() {
		return LICENSEINFO;
	}
	/**
	 * exception for expiration date unlimited
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#isExpiryUnlimited()
	 */
	public boolean isExpiryUnlimited() throws OperationNotSupportedException {
		throw new OperationNotSupportedException(); 
	}
	/**
	 * exception for expired.
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#isExpired()
	 */
	public boolean isExpired() throws OperationNotSupportedException  {
		throw new OperationNotSupportedException();
		 
	}
	/**
	 * exception for expiration date.
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#getExpiryDate()
	 */
	public Date getExpiryDate() throws OperationNotSupportedException  {
		throw new OperationNotSupportedException(); 
	}
	
	/**
	 *  Gets the Component Info from the license and sets the values.
	 *  if component Info is present then set variable isLicenseInfoComponentPresent to true and set
	 *  the price Unit from the component Info.
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#setComponentInfo()
	 */
	public void setComponentInfo() {

		init();
	
		// With licensing on but no key file, the early return leaves the state just cleared by
		// init, so the component reports absent and metering stays off.
		if (LicenseManager.isLicenseEnabled() && LicUtil.getLicenseKeyFile()==null)
			return;
	
		licCompInfo = (IData)LicUtil.getComponentInfo(LICENSEINFO);
		// With licensing off the component counts as present even though licCompInfo may be null;
		// the price unit is then whatever LicUtil.getData returns for null data.
		if (licCompInfo != null || !LicenseManager.isLicenseEnabled()) {
			isLicenseInfoComponentPresent = true; 
			priceUnit = LicUtil.getData(licCompInfo, PRICEUNIT);
			if(priceUnit != null)
			{
				// Trimmed once here so isMeteringEnabled can compare with exact string equality.
				priceUnit = priceUnit.trim();
			}
		} 
	}
	
	/**
	 * gets the price unit from the component Info.
	 * 
	 * @return priceUnit
	 */
	public String getPriceunit() {
		return priceUnit;
	}
	/**
	 * checks whether metring is enabled or not.
	 * 
	 * @return boolean value to check Metring is enabled or not.
	 */
	public boolean isMeteringEnabled() {
		boolean rc = false;
	
		// All four conditions are required, so with licensing off metering is always false even
		// though the component reports present.
		if (LicenseManager.isLicenseEnabled() && isLicenseInfoComponentPresent && licCompInfo != null &&
				getPriceunit() != null) {
			// Only these three price units turn metering on; any other unit, including an empty
			// one, leaves it off.
			if ("TXN".equals(priceUnit) || "MTR".equals(priceUnit) || "MTA".equals(priceUnit))
				rc = true;
		}
		return rc;
	}
	
	/**
	 * Returns the Componnet Info.
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#getComponentInfo()
	 */
	public IData getComponentInfo(){
		String key = null;
		if(LicenseManager.isLicenseEnabled())
		{
			if (licCompInfo != null) {
				IDataCursor licenseCompInfoCursor = licCompInfo.getCursor();
				IData outLicenseCompInfo = IDataFactory.create();
				IDataCursor outLicenseCompInfoCursor = outLicenseCompInfo.getCursor();
				IData out = IDataFactory.create();
				IDataCursor outCursor = out.getCursor();
	
				// An empty component yields an empty result without the LicenseInfo wrapper and
				// without destroying the cursors.
				if(!licenseCompInfoCursor.first())
					return out;
	
				do
				{
					key = licenseCompInfoCursor.getKey();
					// Keys are renamed through LicMessage while values are copied unchanged; two
					// keys that map to the same message overwrite each other.
					IDataUtil.put(outLicenseCompInfoCursor, LicMessage.getMessage(key), licenseCompInfoCursor.getValue());
				}while(licenseCompInfoCursor.next());
				IDataUtil.put(outCursor, LicMessage.getMessage(LicenseComponentInfo.LICENSEINFO), outLicenseCompInfo);
				licenseCompInfoCursor.destroy();
				outLicenseCompInfoCursor.destroy();
				outCursor.destroy();
				return out;
			}
			else
				return IDataFactory.create();
		}
		else
		{
			// With licensing off a fixed default is returned instead of reading licCompInfo.
			IDataMap isData = new IDataMap();
			isData.put(LicenseComponentInfo.PRICEUNIT, "PCS");
			isData.put(LicenseComponentInfo.METERING, "MNO");
			
			IDataMap result = new IDataMap();
			result.put(LicenseComponentInfo.LICENSEINFO, isData.getIData());
			
			return result.getIData();
		}
	}
}
