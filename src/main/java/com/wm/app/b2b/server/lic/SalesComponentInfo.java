package com.wm.app.b2b.server.lic;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.LicenseManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;
import java.util.Vector;

/**
 * 
 *  The component name is "SalesInfo".
 *
 */
public final class SalesComponentInfo implements ComponentInfo {
	public static final String SERIALNUMNER = "SerialNumber";
	public static final String LICENSEKEY = "LicenseKey";
	public static final String CUSTOMERID = "CustomerID";
	public static final String CUSTOMERNAME = "CustomerName";
	public static final String PARTNERID = "PartnerID";
	public static final String PARTNERNAME = "PartnerName";
	public static final String CONTRACTDETAILS = "ContractDetails";
	public static final String CONTRACTPOSNUMBER = "ContractPosNumber";
	public static final String AUTOCALLHOME = "AutoCallHome";
	
	private boolean isSalesInfoComponentPresent;
	private IData salesCompInfo;
	
	/**
	 * Constructor.
	 */
	public SalesComponentInfo() {
		init();
	}
	/**
	 * Init Method
	 * Sets the flag isSalesInfoComponentPresent to false and clears the SalesInfo component.
	 */
	public void init() {
		isSalesInfoComponentPresent = false;
		salesCompInfo = null;
	}

	/**
	 * Return isSalesInfoComponentPresent if true then SalesInfo component is present.
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#isComponentPresent()
	 */
	public boolean isComponentPresent() {
		return isSalesInfoComponentPresent;
	}

	/**
	 * calls the init method
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#clearComponentInfo()
	 */
	public void clearComponentInfo() {
		init();
	}

	/**
	 * returns componnet Name.
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#getComponentName()
	 */
	public String getComponentName() {
		return "SalesInfo";
	}	
	
	
	/**
	 * Return Customer ID.
	 * The Customer ID is read as a String from the component info; if it is a valid number
	 * it is converted into an int and returned, otherwise -1.
	 * 
	 * @return cust_id
	 */
	public int getCust_id() {
		int cust_id= -1 ;
		// Reads salesCompInfo directly, so the result is -1 until setComponentInfo has loaded
		// SalesInfo data.
		String customerID = (String)LicUtil.getData(salesCompInfo, "CustomerID");
		if(customerID!=null)
		{
			try
			{
				// Whitespace or values outside the int range throw NumberFormatException here, so
				// they also end up as -1.
				cust_id = Integer.parseInt(customerID);
			}
			catch (NumberFormatException e)
			{
				cust_id= -1 ;
			}
		} 
		return cust_id;
	}
	
	/**
	 * 
	 * throws OperationNotSupportedException
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#isExpiryUnlimited()
	 */
	public boolean isExpiryUnlimited() throws OperationNotSupportedException {
		throw new OperationNotSupportedException();
	}
	
	/**
	 * throws OperationNotSupportedException
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#isExpired()
	 */
	public boolean isExpired() throws OperationNotSupportedException {
		throw new OperationNotSupportedException();
	}
	/**
	 * throws OperationNotSupportedException
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#getExpiryDate()
	 */
	public Date getExpiryDate() throws OperationNotSupportedException {
		throw new OperationNotSupportedException();
	}
	
	/**
	 * throws OperationNotSupportedException
	 */
	public Vector getLicensedPackages() throws OperationNotSupportedException {
		throw new OperationNotSupportedException();
	}
	
	/**
	 * throws OperationNotSupportedException
	 */
	public Vector getUnLicensedPackages() throws OperationNotSupportedException {
		throw new OperationNotSupportedException();
	}
	
	/**
	 * Gets the Component Info from the license and sets the values.
	 * if sales Info Compnent is present then set isSalesInfoComponentPresent to true if not false.
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#setComponentInfo()
	 */
	public void setComponentInfo() {
		init();
	
		// With licensing on but no key file, the component stays absent after init.
		if (LicenseManager.isLicenseEnabled() && LicUtil.getLicenseKeyFile()==null)
			return;

		salesCompInfo = (IData)LicUtil.getComponentInfo("SalesInfo");
		
		// With licensing off the component counts as present even though salesCompInfo may be
		// null.
		if (salesCompInfo != null || !LicenseManager.isLicenseEnabled()) {
			isSalesInfoComponentPresent = true;
		} else {
			isSalesInfoComponentPresent = false;
		}
	}
	
	/**
	 * Return the Component Info.
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#getComponentInfo()
	 */
	public IData getComponentInfo(){
		String key = null;
		if(LicenseManager.isLicenseEnabled())
		{
			if (salesCompInfo != null) {
				IDataCursor salesCompInfoCursor = salesCompInfo.getCursor();
				IData outSalesCompInfo = IDataFactory.create();
				IDataCursor outSalesCompInfoCursor = outSalesCompInfo.getCursor();
				IData out = IDataFactory.create();
				IDataCursor outCursor = out.getCursor();

				// An empty component yields an empty result without the SalesInfo wrapper.
				if(!salesCompInfoCursor.first())
					return out;

				do
				{
					key = salesCompInfoCursor.getKey();
					// Keys are renamed through LicMessage while values are copied unchanged; keys
					// that map to the same message overwrite each other.
					IDataUtil.put(outSalesCompInfoCursor, LicMessage.getMessage(key), salesCompInfoCursor.getValue());
				}while(salesCompInfoCursor.next());
				IDataUtil.put(outCursor, LicMessage.getMessage("SalesInfo"), outSalesCompInfo);
				salesCompInfoCursor.destroy();
				outSalesCompInfoCursor.destroy();
				outCursor.destroy();
				return out;
			}
			else
				return IDataFactory.create();
		}
		else
		{
			IDataMap isData = new IDataMap();
			// With licensing off this default holds the result of getCust_id rather than a fixed
			// value, and stores it as an Integer, not the String form used in license data.
			isData.put(SalesComponentInfo.CUSTOMERID, Integer.valueOf(getCust_id()));
			
			IDataMap result = new IDataMap();
			result.put("SalesInfo", isData.getIData());
			
			return result.getIData();
		}
	}
}
