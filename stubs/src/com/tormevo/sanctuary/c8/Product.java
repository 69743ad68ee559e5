/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.c8;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * One licence, read from a slip: a properties file whose keys "custom.NAME" are custom
 * attributes and whose other keys are standard attributes.
 */
public class Product {
	private static final String CUSTOM_PREFIX = "custom.";

	private final Map<String, String> standard = new TreeMap<String, String>();
	private final Map<String, String> custom = new TreeMap<String, String>();
	private final int productId;
	private final int skuId;
	private final int hostSkuId;

	public Product(File slip) throws SanctException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(slip)) {
			props.load(in);
		} catch (IOException e) {
			throw new SanctException("Could not read the slip " + slip, e);
		}
		for (String key : props.stringPropertyNames()) {
			if (key.startsWith(CUSTOM_PREFIX))
				custom.put(key.substring(CUSTOM_PREFIX.length()), props.getProperty(key).trim());
			else
				standard.put(key, props.getProperty(key).trim());
		}
		required("randomKey", slip);
		try {
			productId = Integer.parseInt(required("productId", slip));
			skuId = Integer.parseInt(required("skuId", slip));
			hostSkuId = standard.containsKey("hostSkuId") ? Integer.parseInt(standard.get("hostSkuId")) : skuId;
		} catch (NumberFormatException e) {
			throw new SanctException("The slip " + slip + " has a malformed id", e);
		}
	}

	private String required(String key, File slip) throws SanctException {
		String value = standard.get(key);
		if (value == null)
			throw new SanctException("The slip " + slip + " has no " + key);
		return value;
	}

	private boolean flag(String key) {
		return Boolean.parseBoolean(standard.get(key));
	}

	private int number(String key, int defaultValue) {
		String value = standard.get(key);
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	public int getProductId() {
		return productId;
	}

	public int getSkuId() {
		return skuId;
	}

	public int getHostSkuId() {
		return hostSkuId;
	}

	public String getRandomKey() {
		return standard.get("randomKey");
	}

	public String getProductIdLabel() {
		return standard.get("productIdLabel");
	}

	public String getSkuLabel() {
		return standard.get("skuLabel");
	}

	public String getTitle() {
		return standard.get("title");
	}

	public boolean isTrial() {
		return flag("trial");
	}

	public boolean isBeta() {
		return flag("beta");
	}

	public boolean isTerm() {
		return flag("term");
	}

	public boolean isTemporary() {
		return flag("temporary");
	}

	public boolean isNaggy() {
		return flag("naggy");
	}

	public boolean isEnterpriseInfo() {
		return flag("enterpriseInfo");
	}

	public boolean isEnterpriseInfoExactDate() {
		return flag("enterpriseInfoExactDate");
	}

	/** A networked licence, served by a licence server. */
	public boolean isServer() {
		return flag("server");
	}

	public int getDaysLeft() {
		return number("daysLeft", 0);
	}

	public int getLicenseType() {
		return number("licenseType", 0);
	}

	public int getTermTypeId() {
		return number("termTypeId", -1);
	}

	public String getTermTypeLabel() {
		return standard.get("termTypeLabel");
	}

	public String getCustomAttributeValue(String name) {
		return custom.get(name);
	}

	public String getStandardAttributeValue(String name) {
		return standard.get(name);
	}

	public String[] getCustomKeys() {
		return custom.keySet().toArray(new String[custom.size()]);
	}

	public String[] getStandardKeys() {
		return standard.keySet().toArray(new String[standard.size()]);
	}

	public void setCustomAttribute(String name, String value) {
		custom.put(name, value);
	}
}
