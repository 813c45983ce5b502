package com.wm.app.b2b.server.lic;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.LicenseManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 
 *  The component name is "ProductInfo".
 *
 */
public final class ProductComponentInfo implements ComponentInfo {

	
	public static final String OS = "OS";
	public static final String PRODUCTCODE = "ProductCode";
	public static final String PRODUCTID = "ProductID";
	public static final String PRODUCTNAME = "ProductName";
	public static final String PRODUCTVERSION = "ProductVersion";
	public static final String USAGE = "Usage";
	public static final String LICENSETYPEDETAILS = "LicenseTypeDetails";
	public static final String EXPIRATION_DATE = "ExpirationDate";
	public static final String RENEWALDATE = "RenewalDate";
	public static final String HIGHERLEVPOSNR = "HigherLevPosNr";
	public static final String HIGHERLEVELPRODCODE = "HigherLevProdCode";
	public static final String HIGHERLEVPRODNAME = "HigherLevProdName";
	private boolean isProductInfoComponentPresent;
	IData productCompInfo;
	private String higherLevProdCode=null;
	/**
	 * Constructor.
	 */
	public ProductComponentInfo()
	{
		init();
	}
	
	/**
	 * init  method.
	 */
	public void init(){
		isProductInfoComponentPresent = false;
		productCompInfo = null;
		higherLevProdCode=null;
	} 
	/**
	 * Returns true if Product Info is present else false.
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#isComponentPresent()
	 */
	public boolean isComponentPresent() {
		return isProductInfoComponentPresent;
	}
	
	/**
	 * calls the init method.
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
		return "ProductInfo";
	}
	
	/**
	 * return true if expiration date unlimited is enalbe otherwise false.
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#isExpiryUnlimited()
	 */
	public boolean isExpiryUnlimited() {
		if (LicenseManager.isLicenseEnabled())
			return LicUtil.isExpirationDateUnlimited("ProductInfo");
		else
			return true;
	}

	/**
	 * returns true if expiration date is expired.
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#isExpired()
	 */
	public boolean isExpired() {
		if (LicenseManager.isLicenseEnabled())
			return LicUtil.LICcheckExpiration("ProductInfo");
		else
			return false;
	}

	/**
	 * Returns expiration Date of the Component.
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#getExpiryDate()
	 */
	public Date getExpiryDate() {
		if (LicenseManager.isLicenseEnabled())	
			return LicUtil.getExpirationDate("ProductInfo");
		else
			return null;
	}
	
	/**
	 * Gets the Component Info from the license and sets the values.
	 * In Prodcut Info Component if the values are present then isProductInfoComponentPresent is set to <code>true</code>.
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#setComponentInfo()
	 */
	public void setComponentInfo() {

		init();

		// With licensing on but no key file, the method returns after init, so the component stays
		// absent and higherLevProdCode stays null.
		if (LicenseManager.isLicenseEnabled() && LicUtil.getLicenseKeyFile()==null)
			return;



		productCompInfo = (IData)LicUtil.getComponentInfo("ProductInfo");

		// With licensing off the component counts as present even when productCompInfo is null.
		if (productCompInfo != null || !LicenseManager.isLicenseEnabled()) {
			isProductInfoComponentPresent = true; 
			higherLevProdCode=(String)LicUtil.getData(productCompInfo, HIGHERLEVELPRODCODE);
			if(higherLevProdCode!=null) {
				// Trimmed so the exact comparisons in isMeteringEnabled match despite surrounding
				// whitespace; getComponentInfo can later overwrite it with an untrimmed value.
				higherLevProdCode=higherLevProdCode.trim();
			}

		} else {
			isProductInfoComponentPresent = false;
		}
	}
	
	/**
	 * Returns the Component Information depending on licence enable.
	 * The expiration date is formatted with the server date stamp format.
	 * 
	 * @see com.wm.app.b2b.server.lic.ComponentInfo#getComponentInfo()
	 */
	public IData getComponentInfo() {
		String key = null;
		String value = null;

		if(LicenseManager.isLicenseEnabled()) {
			if (productCompInfo != null) {

				IDataCursor productCompInfoCursor = productCompInfo.getCursor();
				IData outProductCompInfo = IDataFactory.create();
				IDataCursor outProductCompInfoCursor = outProductCompInfo.getCursor();
				IData out = IDataFactory.create();
				IDataCursor outCursor = out.getCursor();

				// An empty component yields an empty result without the ProductInfo wrapper.
				if(!productCompInfoCursor.first())
					return out;

				do {
					// key holds the translated message, so the comparison below with
					// HIGHERLEVELPRODCODE only matches when LicMessage returns the key unchanged.
					key =  LicMessage.getMessage(productCompInfoCursor.getKey());
					value = (String)productCompInfoCursor.getValue();
					if(key.equals(HIGHERLEVELPRODCODE)) {
						// A side effect of reading: this replaces the trimmed code stored by
						// setComponentInfo with the raw value.
						higherLevProdCode=value;
					}
					// The test uses the raw key, not the translated one, and only limited expiry
					// dates are reformatted.
					if (EXPIRATION_DATE.equals(productCompInfoCursor.getKey())&& !isExpiryUnlimited()) {
						// Config.getProperty is given the default format first and the property
						// name second; the resulting format applies to both branches below.
						SimpleDateFormat dateFormat1 = new SimpleDateFormat(Config.getProperty("yyyy-MM-dd HH:mm:ss z", "watt.server.dateStampFmt"));
						Date date = getExpiryDate();
						if (date != null) {
							value = dateFormat1.format(date);
						}else {
							// When no parsed expiry date is available, the stored text is read as
							// yyyy/MM/dd; if that parse fails the exception is swallowed and the
							// original text is kept.
							try{
								SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy/MM/dd");
								date = dateFormat2.parse(value);
								value = dateFormat1.format(date);
							}
							catch (Exception ex) {				
							}
						}

					}
					IDataUtil.put(outProductCompInfoCursor,key, value);
				} while (productCompInfoCursor.next());
				IDataUtil.put(outCursor, LicMessage.getMessage("ProductInfo"), outProductCompInfo);
				productCompInfoCursor.destroy();
				outProductCompInfoCursor.destroy();
				outCursor.destroy();
				return out;
			} else
				return IDataFactory.create();
		}else {

			// With licensing off a fixed ProductInfo with unlimited expiry is returned.
			IDataMap isData = new IDataMap();
			isData.put(ProductComponentInfo.PRODUCTCODE, "PIE");
			isData.put(ProductComponentInfo.OS, "Any");
			isData.put(ProductComponentInfo.EXPIRATION_DATE, "Unlimited");
			isData.put(ProductComponentInfo.PRODUCTNAME, "webMethods Integration Server");
			isData.put(ProductComponentInfo.PRODUCTVERSION, "11.1.0.0");
			IDataMap result = new IDataMap();
			result.put("ProductInfo", isData.getIData());

			return result.getIData();
		}
	}
	/**
	 * This method gets ProductCode
	 * 
	 * @return productCode
	 */
	public String getProductCode() {
		// Reads productCompInfo directly, so this depends on setComponentInfo having run.
		return  (String)LicUtil.getData(productCompInfo, PRODUCTCODE);
	}

	/**
	 * Return true if the higher level product code is one of the metered codes
	 * or is listed in watt.server.metering.higherLevel.productCode, otherwise false.
	 * 
	 * @return boolean value to check the Metering is enable or not. 
	 */
	public boolean isMeteringEnabled() {

		// Optional comma-separated list of extra product codes; entries are not trimmed, so "A, B"
		// only matches " B" with its leading space.
		String cofigureProdCodes = System.getProperty("watt.server.metering.higherLevel.productCode", null);
		List<String> prodCodes = new ArrayList<>();
		if(cofigureProdCodes != null && !cofigureProdCodes.trim().isEmpty())
		{
			prodCodes = Arrays.asList(cofigureProdCodes.split(","));
		}
		boolean rc=false;
		if(higherLevProdCode != null && !higherLevProdCode.isEmpty()) {
			// Metering is on only for a non-empty higher-level code that is on the built-in list
			// or the configured list; comparison is case-sensitive.
			if("WMZEO".equals(higherLevProdCode) || "WMZAE".equals(higherLevProdCode) ||
					"WMZAO".equals(higherLevProdCode) || "WMZAN".equals(higherLevProdCode) ||"WMZME".equals(higherLevProdCode)
					|| "WMZAT".equals(higherLevProdCode)  || "IOBIF".equals(higherLevProdCode) 
					|| "WMZAP".equals(higherLevProdCode) || "WIZH1".equals(higherLevProdCode)
					|| "WIYH1".equals(higherLevProdCode)|| "WIZS1".equals(higherLevProdCode) || "TMZOA".equals(higherLevProdCode) 
					|| "TMZOB".equals(higherLevProdCode) || "WMZBE".equals(higherLevProdCode) || "WMZEV".equals(higherLevProdCode)
					||prodCodes.contains(higherLevProdCode)) {
				rc=true;
			}
		}
		return rc;
	}

}
