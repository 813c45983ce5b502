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
 *  The component name is "Trading Networks".
 *
 */
public final class TNComponentInfo implements ComponentInfo {
	public static final String PRODUCTCODE = "ProductCode";
	public static final String MAXPARTNERS = "MaxPartners";
	public static final String OTN = "OTN";
	public static final String WMB = "WMB";
	public static final String OPV = "OPV"; //trading networks partner
	public static final String OTNMR = "OTNMR";
	private boolean isTNComponentPresent;
	private IData tnCompInfo;

	/**
	 * Constructor.
	 */
	public TNComponentInfo() {
		init();
	}

	/**
	 * init method.
	 * in init  isTNComponentPresent is set to false and set tnCompInfo as null.
	 */
	public void init() {
		isTNComponentPresent = false;
		tnCompInfo = null;
	}
	
	/**
	 * return true if componentPresent is true.
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#isComponentPresent()
	 */
	public boolean isComponentPresent() {
		return isTNComponentPresent;
	}

	/**
	 * calls the init method of this component.
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#clearComponentInfo()
	 */
	public void clearComponentInfo() {
		init();
	}

	/**
	 * returns Componenet Name
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#getComponentName()
	 */
	public String getComponentName() {
		return "Trading Networks";
	}
	
	/**
	 * returns exception 
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#isExpiryUnlimited()
	 */
	public boolean isExpiryUnlimited() throws OperationNotSupportedException {
		throw new OperationNotSupportedException();
	}
	
	/**
	 * returns exception
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#isExpired()
	 */
	public boolean isExpired() throws OperationNotSupportedException {
		throw new OperationNotSupportedException();
	}
	
	/**
	 * returns exception 
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#getExpiryDate()
	 */
	public Date getExpiryDate() throws OperationNotSupportedException {
		throw new OperationNotSupportedException();
	}
	
	/**
	 *	Return the maximum number of partners from the component info;
	 *	Integer.MAX_VALUE if unlimited, 0 if missing or invalid.
	 *
	 * @return numSessionsTN 
	 */
	public int getNumSessionsTN() {
		
		// Reads tnCompInfo directly, so the result is 0 until setComponentInfo has loaded Trading
		// Networks data.
		String concurrentSessions = (String)LicUtil.getData(tnCompInfo, MAXPARTNERS);
		int numSessionsTN = 0;
		if(concurrentSessions!=null)
		{
			// The exact text "Unlimited" is case-sensitive and maps to Integer.MAX_VALUE; for
			// example "unlimited" fails to parse and gives 0.
			if("Unlimited".equals(concurrentSessions))
				numSessionsTN = Integer.MAX_VALUE;
			else
			{
				try
				{
					// Negative numbers are accepted as they are, while whitespace or overflow
					// gives 0.
					numSessionsTN = Integer.parseInt(concurrentSessions);
				}
				catch (NumberFormatException e)
				{
					numSessionsTN = 0;
				}
			}
		}
		return numSessionsTN;
	}
	
	/**
	 * checks for valid server license
	 * 
	 * @return true if productcode found
	 */
	public boolean isTNServer() {
		// With licensing off every server counts as a TN server, whatever tnCompInfo holds.
		if (LicenseManager.isLicenseEnabled()) {
			String productCode = (String)LicUtil.getData(tnCompInfo, PRODUCTCODE);
			if (productCode == null) {	
				return false;
			}
			// The null check above is required, because switching on a null String throws
			// NullPointerException.
			switch(productCode) {
				case OTN: case WMB: case OTNMR:
					return true;
			}
			return false;
		} else {	
			return true;
		}
	}

	/**
	 * checks for partner license
	 *
	 * @return true if product code is OPV
	 */
	public boolean isPartner() {
		// Unlike isTNServer, this does not check whether licensing is enabled, so it returns false
		// whenever tnCompInfo holds no OPV product code.
		if (OPV.equals(LicUtil.getData(tnCompInfo, PRODUCTCODE))) {
			return true;
		}
		else {
			return false;
		}
	}
	
	
	/**
	 * returns boolean True if isTNComponentPresent flag is set to true
	 * else it returns False
	 * @return isTNComponentPresent
	 */
	public boolean isTNComponentPresent() {
		return isTNComponentPresent;
	}

	/**
	 * Sets the TNComponent info 
	 * Sets isTNComponentPresent to true
	 */
	public void setComponentInfo() {

		init();

		// With licensing on but no key file, the component stays absent after init.
		if (LicenseManager.isLicenseEnabled() && LicUtil.getLicenseKeyFile() == null) {				
			return;
		}

		tnCompInfo = (IData)LicUtil.getComponentInfo("Trading Networks");

		// With licensing off the component counts as present even though tnCompInfo may be null.
		if(tnCompInfo != null || !LicenseManager.isLicenseEnabled())
		{
			isTNComponentPresent = true; 
		}
		else			
		{
			isTNComponentPresent = false;
		}

	}
	
	
	 /**
	 *Gets the TNComponentInfo in the form of Idata
	 * 
	 * @return IData 
	 */
	public IData getComponentInfo() {
		String key = null;
		if (LicenseManager.isLicenseEnabled()) {
			if (tnCompInfo != null) {
				IDataCursor tnCompInfoCursor = tnCompInfo.getCursor();
				IData outTnCompInfo = IDataFactory.create();
				IDataCursor outTnCompInfoCursor = outTnCompInfo.getCursor();
				IData out = IDataFactory.create();
				IDataCursor outCursor = out.getCursor();
				
				// An empty component yields an empty result without the Trading Networks wrapper.
				if(!tnCompInfoCursor.first())
					return out;
					
					do {
						key = tnCompInfoCursor.getKey();
						IDataUtil.put(outTnCompInfoCursor, LicMessage.getMessage(key), tnCompInfoCursor.getValue());
					} while (tnCompInfoCursor.next());
					
					IDataUtil.put(outCursor, LicMessage.getMessage("Trading Networks"), outTnCompInfo);
					tnCompInfoCursor.destroy();
					outTnCompInfoCursor.destroy();
					outCursor.destroy();
					return out;
			}
			else {
				return IDataFactory.create();
			}		
		}
		else
		{				

			// With licensing off, the default is an OTN server with unlimited partners, which
			// matches isTNServer returning true.
			IDataMap isData = new IDataMap();
			isData.put(TNComponentInfo.PRODUCTCODE, TNComponentInfo.OTN);
			isData.put(TNComponentInfo.MAXPARTNERS, "Unlimited");
			IDataMap result = new IDataMap();
			result.put("Trading Networks", isData.getIData());
			return result.getIData();		
		}
	}
}
